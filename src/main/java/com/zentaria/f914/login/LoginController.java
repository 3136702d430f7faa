/*
 * Runs the login window: on load it restores theme, language and server choice from saved config
 * or the system, applies per-language fonts and fills in remembered credentials. A login attempt
 * authenticates, binds the device and performs the messaging login on a background task. A
 * freshness check built from window, session and environment state makes results that arrive after
 * a window close, server switch or newer attempt drop silently. On success it prepares local data,
 * saves credentials, runs an update check and then builds and shows the main window. Language,
 * server and QR-code logins use modal dialogs on the FX thread, and each choice is written to both
 * the shared session and the config file.
 */
package com.zentaria.f914.login;

import com.zentaria.f914.Main;
import com.zentaria.f914.chat.ChatOffline;
import com.zentaria.f914.chat.MessageFormatMigrationService;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.MainXMPPListener;
import com.zentaria.f914.manager.SessionManager;
import com.zentaria.f914.messages.ChatRoomListController;
import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.util.AuthAuditLogger;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.CrashReportService;
import com.zentaria.f914.util.CredentialManager;
import com.zentaria.f914.util.DeveloperOptionsSettings;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.JcefBrowserLauncher;
import com.zentaria.f914.util.LanguageUtil;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.OAuthTokenRefreshManager;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.QRCodeLogin;
import com.zentaria.f914.util.SafeValidateAccountPoller;
import com.zentaria.f914.util.SystemThemeDetector;
import com.zentaria.f914.util.TitleBar;
import com.zentaria.f914.util.TrayManager;
import com.zentaria.f914.util.UpdateCheckAction;
import com.zentaria.f914.util.VectorSvgLogo;
import com.zentaria.f914.util.WindowSizingPolicy;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.version.BuildVersion;

import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.PauseTransition;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.css.PseudoClass;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontPosture;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML controller whose instance fields mirror session values such as the current server, language
 * and password visibility. The loginInProgress flag serializes login attempts across the FX thread
 * and the worker threads started here.
 */
public class LoginController implements Initializable {
    // 日誌記錄器
    private static final Logger logger = LoggerFactory.getLogger(LoginController.class);

    /**
     * Logo swapped in by setLightMode and setDarkMode, always at 193 by 39 so both themes occupy
     * the same space.
     */
    private static final String LIGHT_LOGO_RESOURCE = "/images/zentaria-logo.svg";
    private static final String DARK_LOGO_RESOURCE = "/images/zentaria-logo-dark.svg";
    /**
     * Rectangle arcs take a diameter, so the clip uses twice this value, 28, for both arc width
     * and height.
     */
    private static final double LOGIN_WINDOW_CORNER_RADIUS = 14.0;
    private static final double QR_DIALOG_CORNER_RADIUS = 14.0;
    /**
     * Order is significant: index i here, the switch in setLangEnv and resolveLanguageCodeByIndex
     * all describe the same language. For example index 5 maps to code "ta" and locale ta_IN. A
     * localized "languageArr" replaces this list only when it also has exactly 8 entries.
     */
    private static final String[] DEFAULT_LANGUAGE_DISPLAY_ARRAY = {
            "繁體中文", "简体中文", "English", "日本語", "Tiếng Việt", "தமிழ்", "ಕನ್ನಡ", "español"
    };
    /**
     * Style classes added only on macOS and only for the two Chinese variants, so the stylesheet
     * can select a Chinese font stack. applyMacLoginFontStyleClass removes both before adding one,
     * so a node carries at most one of them.
     */
    private static final String MAC_LOGIN_FONT_TW_CLASS = "mac-login-font-tw";
    private static final String MAC_LOGIN_FONT_CN_CLASS = "mac-login-font-cn";
    /**
     * Added to agreeArea by showConsentReminderHighlight and removed by its 3-second timer.
     */
    private static final String CONSENT_REMINDER_HIGHLIGHT_CLASS = "consent-reminder-highlight";
    // FXML 注入的 UI 元件
    @FXML private BorderPane rootPane; // 登入視圖的根容器
    @FXML private TitleBar titleBar; // 自訂標題列
    /**
     * Driven solely by showNotification, which fades it in and out and toggles visible and managed
     * together so it takes no layout space while hidden.
     */
    @FXML private Label notificationLabel;

    @FXML private ToggleGroup themeToggleGroup; // 主題切換按鈕群組

    // Logo 容器
    @FXML private StackPane logoImageView;

    // === 動畫相關成員 ===
    @FXML private HBox usernameBox, passwordBox;
    @FXML private HBox langBox;

    // 通知訊息動畫
    private SequentialTransition notificationAnimation;

    // === 作為使用者圖示的 SVGPath ===
    @FXML private SVGPath userIcon;
    @FXML private SVGPath passwordIcon;

    // 語言與伺服器選擇
    @FXML private Label langLabel;

    //密碼hidden shown
    @FXML private TextField passAuthVisibleField;
    @FXML private SVGPath eyeIcon;
    /**
     * True while passAuthVisibleField is shown. handleLoginButtonAction and
     * showLoginFailureNotification read it to decide which password field is authoritative or
     * should take focus.
     */
    private boolean isPasswordVisible = false;

    /**
     * Content given to eyeIcon while the password is visible; EYE_ICON_PATH below is used while it
     * is masked.
     */
    private final String EYE_OFF_ICON_PATH =
            "M3,12C3,9.541 6.712,5 12,5 17.288,5 21,9.541 21,12 21,14.459 17.288,19 12,19 6.712,19 3,14.459 3,12ZM5,12C5,13.07 7.549,17 12,17 16.451,17 19,13.07 19,12 19,10.93 16.451,7 12,7 7.549,7 5,10.93 5,12ZM9.345,12C9.345,10.534 10.533,9.345 11.999,9.345 13.465,9.345 14.654,10.534 14.654,12 14.654,13.466 13.465,14.655 11.999,14.655 10.533,14.655 9.345,13.466 9.345,12Z";
    private final String EYE_ICON_PATH =
            "M3.337,20.7072C3.1495,20.5196 3.0442,20.2653 3.0442,20.0001C3.0442,19.735 3.1495,19.4806 3.337,19.2931L5.9159,16.7141C4.234,15.3001 3.043,13.3871 3.043,12.0001C3.043,10.7601 4.043,9.0002 5.53,7.6232C7.2919,5.9578 9.6186,5.0207 12.043,5.0001C12.7024,5.0001 13.3598,5.0712 14.004,5.2122C14.1323,5.2402 14.2538,5.2932 14.3616,5.3682C14.4694,5.4432 14.5614,5.5387 14.6323,5.6493C14.7032,5.7598 14.7516,5.8832 14.7748,6.0125C14.798,6.1417 14.7955,6.2743 14.7675,6.4026C14.7394,6.5309 14.6864,6.6525 14.6114,6.7603C14.5364,6.8681 14.4409,6.96 14.3304,7.0309C14.2198,7.1018 14.0964,7.1503 13.9671,7.1735C13.8378,7.1967 13.7053,7.1942 13.577,7.1661C13.0731,7.0557 12.5588,7.0001 12.043,7.0001C10.1237,7.0277 8.2845,7.7742 6.889,9.0922C5.9727,9.834 5.3244,10.8553 5.043,12.0001C5.3974,13.3327 6.2086,14.4985 7.335,15.2941L9.5969,13.0321C9.392,12.5456 9.3368,12.0091 9.4382,11.491C9.5396,10.9729 9.7931,10.4968 10.1664,10.1234C10.5396,9.7501 11.0157,9.4963 11.5337,9.3948C12.0518,9.2932 12.5884,9.3483 13.075,9.5531L19.335,3.2921C19.4279,3.1992 19.5382,3.1255 19.6596,3.0752C19.781,3.0249 19.9111,2.999 20.0425,2.999C20.1739,2.999 20.304,3.0249 20.4254,3.0752C20.5467,3.1255 20.6571,3.1992 20.75,3.2921C20.8429,3.385 20.9166,3.4953 20.9669,3.6167C21.0171,3.7381 21.043,3.8682 21.043,3.9996C21.043,4.131 21.0171,4.2612 20.9669,4.3826C20.9166,4.504 20.8429,4.6142 20.75,4.7071L18.171,7.2861C19.85,8.7001 21.044,10.6181 21.044,12.0001C21.044,13.2411 20.044,15.0001 18.556,16.3771C16.7941,18.0424 14.4673,18.9796 12.043,19.0001C11.3532,19.0007 10.6655,18.9235 9.993,18.7701C9.8622,18.7436 9.7381,18.6912 9.6279,18.616C9.5177,18.5407 9.4237,18.4443 9.3513,18.3322C9.279,18.22 9.2299,18.0945 9.2068,17.9631C9.1837,17.8317 9.1871,17.6971 9.2169,17.567C9.2466,17.437 9.3021,17.3141 9.3801,17.2058C9.458,17.0975 9.5568,17.006 9.6707,16.9365C9.7846,16.867 9.9112,16.821 10.0432,16.8011C10.1751,16.7813 10.3097,16.7882 10.439,16.8212C10.9639,16.9405 11.5006,17.0008 12.039,17.0011C13.9578,16.9735 15.7965,16.2275 17.192,14.9102C18.1105,14.1686 18.7606,13.1464 19.043,12.0001C18.6871,10.6679 17.8758,9.5025 16.75,8.7062L14.489,10.9672C14.6941,11.4538 14.7494,11.9905 14.648,12.5088C14.5465,13.027 14.2929,13.5033 13.9195,13.8767C13.5461,14.2501 13.0699,14.5037 12.5516,14.6051C12.0333,14.7065 11.4966,14.6513 11.01,14.4462L4.75,20.7062C4.5624,20.8936 4.3081,20.9989 4.043,20.9989C3.7778,20.9989 3.5235,20.8936 3.336,20.7062L3.337,20.7072Z";

    // 伺服器選擇
    @FXML private Label serverLabel;
    /**
     * Initial label only; languageChanged overwrites it with the localized label of the sanitized
     * session index during initialize.
     */
    private String currentServer = "台灣";
    //預設語言
    private String currentLanguage = "繁體中文";
    /**
     * Labels parallel to serverOptions: resolveServerArray builds both together, so index i in one
     * refers to the same server as index i in the other.
     */
    private String[] serverArray;
    /**
     * Starts empty. serverOptionAt triggers resolveServerArray when it is empty, while
     * currentServerOption and findServerOptionIndex return null or -1 instead.
     */
    private List<LoginServerEnvironmentOptions.ServerOption> serverOptions = List.of();
    /**
     * Non-null only while a server selection dialog is open. This lets refreshLoginServerOptions
     * and applyQrLoginEnvironment update the visible list; the dialog's hidden handler clears it.
     */
    private ListView<String> activeServerListView;

    /**
     * Local copy of the selected server index; setServerEnv writes it after the session index, so
     * both normally agree.
     */
    private int curServerIndex = 0;

    // 版本資訊
    @FXML private Label versionLabel;

    // 本地化文字元件
    @FXML private Label welcome;
    @FXML private TextField usernameField;
    @FXML private PasswordField passAuthField;
    @FXML private Button loginButton;
    @FXML private CheckBox rememberPassword;
    @FXML private Hyperlink forgetAccount;
    @FXML private RadioButton lightModeRadio;
    @FXML private RadioButton darkModeRadio;

    @FXML private Label lblScan;

    // 同意協議
    @FXML private HBox agreeArea;
    @FXML private StackPane agreeBox;
    @FXML private SVGPath agreeCheckBoxmark;
    @FXML private Label agree01;
    @FXML private Hyperlink agree02;
    @FXML private Label agree03;
    @FXML private Hyperlink agree04;

    // 狀態旗標
    private boolean agreed = false;
    private boolean lastAgreed = false;
    /**
     * Kept so a repeated reminder stops the running timer and starts a fresh 3-second window
     * instead of layering timers.
     */
    private PauseTransition consentHighlightTimer;
    // 視窗拖曳
    private double xOffset = 0;
    /**
     * Scene coordinates of the mouse press on the main window's "#head" node, subtracted from
     * screen coordinates while dragging so the window keeps its grab point.
     */
    private double yOffset = 0;
    
    // 登入進行中旗標，防止重複登入
    private final AtomicBoolean loginInProgress = new AtomicBoolean(false);

    /**
     * 初始化方法，在 FXML 元件載入後被呼叫。
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // The light logo is installed first; setBelieveConfig below replaces it with the dark one
        // when the resolved theme is dark.
        installLogo(LIGHT_LOGO_RESOURCE, 193, 39);

        // When the session has no version or only whitespace, the build constant is used and
        // stored back into the session, so later readers see the same value.
        String currentVersion = BelieveManager.getSessionManager().getVerNumber();
        if (currentVersion == null || currentVersion.isBlank()) {
            currentVersion = BuildVersion.VERSION;
            BelieveManager.getSessionManager().setVerNumber(currentVersion);
        }
        versionLabel.setText("Ver " + currentVersion);

        // 輸入限制
        addTextLimiter(usernameField, 30);
        // Both fields are capped at 30 characters; the limiter truncates pasted or typed overflow
        // and shows a prompt with the limit.
        addTextLimiter(passAuthField, 30);

        // 動畫連結
        addFocusListener(usernameField, usernameBox);
        // Each field's focus toggles the "focused" style class on its wrapping box so the whole
        // input group is highlighted.
        addFocusListener(passAuthField,  passwordBox);

        // CSS 載入
        String css = getClass().getResource("/login/Login.css").toExternalForm();
        // Stylesheet is added before the clip and font steps so that their later applyCss and
        // lookup calls see the login styles.
        rootPane.getStylesheets().add(css);
        installLoginWindowShape();

        // Applied once with the session's current language; languageChanged reapplies it after
        // setBelieveConfig has settled the configured language.
        applyLoginFontStackByLanguage();

        // Resolves theme, language and server from config or system, updates the controls and
        // writes all five settings back to config.
        setBelieveConfig();
        
        // Restores the consent checkbox from the persisted "agreed" key; a missing key counts as
        // not agreed.
        setAgree();

        // Deferred because the scene and window are not yet attached during initialize; the method
        // returns early if they still are not.
        Platform.runLater(this::attachLoginTitleBarWhenReady);

        // Runs on a daemon thread and only touches the UI through refreshLoginServerOptionsOnFx.
        refreshNetworkSettingsForLoginPageAsync();

        // 自動填入帳號密碼（如果已記住）
        autoFillCredentials();
    }

    /**
     * The clip's size is bound to the root pane, so the rounded corners follow any resize rather
     * than being fixed at the initial size.
     */
    private void installLoginWindowShape() {
        Rectangle clip = new Rectangle();
        clip.setArcWidth(LOGIN_WINDOW_CORNER_RADIUS * 2);
        clip.setArcHeight(LOGIN_WINDOW_CORNER_RADIUS * 2);
        clip.setSmooth(true);
        clip.widthProperty().bind(rootPane.widthProperty());
        clip.heightProperty().bind(rootPane.heightProperty());
        rootPane.setClip(clip);
    }

    /**
     * Order matters: theme first, then language, then server, then languageChanged, which needs
     * the final locale and index. The config write-back comes last. Any exception is logged and
     * the remaining steps are skipped, which can leave the UI partly updated.
     */
    private void setBelieveConfig(){
        // BelieveConfig.loadConfig returns the config content; an empty string is taken to mean
        // there is no config file yet.
        String systemconfig = "";
        try {

            //確認設定檔
            systemconfig = BelieveConfig.loadConfig();
            // Defaults used when config exists but keys are missing: both follow-system flags true
            // and a light theme.
            boolean isStyleModeFollowSystem = true;
            boolean isLangFollowSystem = true;
            boolean isDarkMode = false;
            String currentTheme = "";
            String configLang = "";

            //無設定檔
            if (systemconfig.isEmpty()) {
                // With no config file the session supplies the flags. currentTheme stays empty, so
                // if the session says not to follow the system, the "dark" test below fails and
                // the light theme is chosen.
                isStyleModeFollowSystem = BelieveManager.getSessionManager().isStyleModeFollowSystem();
                isDarkMode = SystemThemeDetector.isDarkMode();
                isLangFollowSystem = BelieveManager.getSessionManager().isLangFollowSystem();
                configLang = BelieveManager.getSessionManager().getCurApiLanguage();
                //有設定檔
            } else {
                // configBooleanOrDefault keeps an explicit false; only a missing key yields true.
                isStyleModeFollowSystem =configBooleanOrDefault("isStyleModeFollowSystem", true);
                isLangFollowSystem = configBooleanOrDefault("isLangFollowSystem", true);
                currentTheme = configStringOrDefault("styleMode", "light");
                //寫入BelieveManager
                BelieveManager.getSessionManager().setStyleMode(currentTheme);
            }


            //若styleMode為跟隨系統狀態時
            //設定staleMode
            if (isStyleModeFollowSystem){
                // Following the system overrides any stored styleMode; the theme is re-probed here
                // even when it was already read above.
                isDarkMode = SystemThemeDetector.isDarkMode();
                currentTheme = isDarkMode ? "dark" : "light";
                if (isDarkMode) {
                    // setDarkMode and setLightMode both set followSystem to false in session and
                    // config, so the flag must be set back to true after them, as done below.
                    setDarkMode();
                    //同步前端樣式選項
                    darkModeRadio.setSelected(true);
                } else {
                    setLightMode();
                    lightModeRadio.setSelected(true);
                }

                //記錄Believemanager
                BelieveManager.getSessionManager().setStyleModeFollowSystem(true);
            }else{
                //與設定檔相同
                if ("dark".equals(currentTheme)) {
                    // The radio is selected before the mode is applied; the mode methods
                    // themselves persist styleMode and followSystem=false.
                    darkModeRadio.setSelected(true);
                    setDarkMode();
                } else {
                    lightModeRadio.setSelected(true);
                    setLightMode();
                }
                //記錄Believemanager
                BelieveManager.getSessionManager().setStyleModeFollowSystem(false);
            }

            //若Language為跟隨系統狀態時
            if (isLangFollowSystem){

                // When following the system, the locale comes from the OS through LanguageUtil
                // rather than from the stored "language" key.
                LanguageUtil.applySystemLocaleIfFollow();
                BelieveManager.getSessionManager().setLangFollowSystem(true);
                //取得當前系統區域
                BelieveManager.getI18nUtil().getCurrentLocaleAreaDesc();
            }else{
                // A missing or blank "language" key falls back to whatever API language code the
                // session already holds.
                configLang = configStringOrDefault("language", BelieveManager.getSessionManager().getCurApiLanguage());
                BelieveManager.getSessionManager().setCurApiLanguage(configLang);
                BelieveManager.getSessionManager().setLangFollowSystem(false);
                BelieveManager.getI18nUtil().setLocale(configLang);
            }

            //設定伺服器環境
            Integer curSerIndex=BelieveConfig.get("curServer", Integer.class);
            // A missing server index defaults to 0; setServerEnv and languageChanged sanitize
            // out-of-range values afterwards.
            if (curSerIndex==null){
                curSerIndex=0;
            }
            BelieveManager.getSessionManager().setCurServerIndex(curSerIndex);
            // The environment is set before languageChanged, which then rebuilds the labels in the
            // new language and re-sanitizes the same session index.
            setServerEnv(curSerIndex);
            languageChanged();

            //寫入 config
            BelieveConfig.put("styleMode",currentTheme);
            // These values are re-read from the session rather than from the locals, so they
            // reflect the final state after the mode and language methods ran.
            BelieveConfig.put("isStyleModeFollowSystem",BelieveManager.getSessionManager().isStyleModeFollowSystem());
            BelieveConfig.put("language",BelieveManager.getSessionManager().getCurApiLanguage());
            BelieveConfig.put("isLangFollowSystem",BelieveManager.getSessionManager().isLangFollowSystem());
            //伺服器
            BelieveConfig.put("curServer",BelieveManager.getSessionManager().getCurServerIndex());

        } catch (Exception e){
            // Any failure in loading, parsing or UI updates lands here; the settings already
            // applied stay applied.
            LogSanitizer.logException(e);

        }
    }


    /**
     * Only a missing key (null) yields the default; a stored false is returned as false.
     */
    private static boolean configBooleanOrDefault(String key, boolean defaultValue) {
        Boolean value = BelieveConfig.get(key, Boolean.class);
        return value == null ? defaultValue : value;
    }

    /**
     * Blank and whitespace-only strings are treated like missing keys; for example "  " for
     * "styleMode" gives "light".
     */
    private static String configStringOrDefault(String key, String defaultValue) {
        String value = BelieveConfig.get(key, String.class);
        return value != null && !value.trim().isEmpty() ? value : defaultValue;
    }

    //語系切換
    private void languageChanged() {
        // The language label comes from the i18n helper's current locale, so setLocale must be
        // called before this method.
        currentLanguage = BelieveManager.getI18nUtil().getCurrentLangDesc();
        langLabel.setText(currentLanguage);
        // Server labels are localized, so they are rebuilt on every language change; this also
        // replaces serverOptions.
        serverArray = resolveServerArray();

        // The stored index is clamped against the new label count before use, so a stale index
        // cannot index past the end of serverArray.
        int curServerIndex = sanitizeServerIndex(BelieveManager.getSessionManager().getCurServerIndex());
        currentServer = serverArray[curServerIndex];
        BelieveManager.getSessionManager().setCurServerIndex(curServerIndex);
        BelieveManager.getSessionManager().setCurrentServer(currentServer);

        //Login
        serverLabel.setText(currentServer);
        // Every localized text on the login view is reassigned here; a new localized control needs
        // its own line or it keeps the old language.
        welcome.setText(BelieveManager.getI18nUtil().get("welcome"));
        usernameField.setPromptText(BelieveManager.getI18nUtil().get("usernameField"));
        passAuthField.setPromptText(BelieveManager.getI18nUtil().get("passAuthField"));
        loginButton.setText(BelieveManager.getI18nUtil().get("loginButton"));
        rememberPassword.setText(BelieveManager.getI18nUtil().get("login.rememberPassword"));
        forgetAccount.setText(BelieveManager.getI18nUtil().get("login.forgetAccount"));
        lightModeRadio.setText(BelieveManager.getI18nUtil().get("lightModeRadio"));
        darkModeRadio.setText(BelieveManager.getI18nUtil().get("darkModeRadio"));

        lblScan.setText(BelieveManager.getI18nUtil().get("lblScan"));

        agree01.setText(BelieveManager.getI18nUtil().get("agree01"));
        agree02.setText(BelieveManager.getI18nUtil().get("agree02"));
        agree03.setText(BelieveManager.getI18nUtil().get("agree03"));
        agree04.setText(BelieveManager.getI18nUtil().get("agree04"));

        // Fonts depend on the language code, so they are reapplied; the Mac-only pass additionally
        // sets Font objects directly on nodes.
        applyLoginFontStackByLanguage();
        if (BelieveConfig.isMac()) {
            forceMacLoginFontObjectsByLanguage();
        }

        // Reattaching refreshes the title bar's window title and theme in the new language.
        Platform.runLater(this::attachLoginTitleBarWhenReady);

    }

    /**
     * The thread is a daemon so a slow network refresh does not keep the JVM alive after the
     * window exits.
     */
    private void refreshNetworkSettingsForLoginPageAsync() {
        Thread refreshThread = new Thread(() -> {
            try {
                boolean changed = DynamicPortManager.getInstance().refreshNetworkSettings();
                // isLastSettingsChanged also catches a change detected by an earlier refresh, so
                // the server list is rebuilt even when this call itself reports no change.
                if (changed || DynamicPortManager.getInstance().isLastSettingsChanged()) {
                    refreshLoginServerOptionsOnFx("startup_network_settings_changed");
                }
            } catch (Exception ex) {
                logger.debug("[LoginServer] startup networkSettings refresh failed", ex);
            }
        }, "login-network-settings-refresh");
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    /**
     * Runs immediately when already on the FX thread; otherwise it queues the refresh and returns
     * without waiting.
     */
    private void refreshLoginServerOptionsOnFx(String reason) {
        if (Platform.isFxApplicationThread()) {
            refreshLoginServerOptions(reason);
        } else {
            Platform.runLater(() -> refreshLoginServerOptions(reason));
        }
    }

    /**
     * Blocks the calling worker up to 3 seconds for the FX refresh. On timeout it logs and
     * continues while the refresh may still run later. The login task uses it so the session
     * environment is settled before authenticating.
     */
    private void refreshLoginServerOptionsOnFxAndWait(String reason) {
        if (Platform.isFxApplicationThread()) {
            refreshLoginServerOptions(reason);
            return;
        }
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                refreshLoginServerOptions(reason);
            } finally {
                latch.countDown();
            }
        });
        try {
            if (!latch.await(3, TimeUnit.SECONDS)) {
                logger.warn("[LoginServer] wait refresh UI timeout reason={}", reason);
            }
        } catch (InterruptedException ex) {
            // Restores the interrupt flag so the caller's own interruption checks still see it.
            Thread.currentThread().interrupt();
            logger.warn("[LoginServer] wait refresh UI interrupted reason={}", reason);
        }
    }

    /**
     * Keeps the user's selection across a rebuild: it matches by environment id first, then by
     * server env string, else falls back to index 0. For example, if the old option's id "ite" is
     * now at index 2, index 2 stays selected even though labels were rebuilt.
     */
    private void refreshLoginServerOptions(String reason) {
        // The previous option must be captured before resolveServerArray replaces serverOptions.
        LoginServerEnvironmentOptions.ServerOption previousOption = currentServerOption();
        String previousEnvironmentId = previousOption == null ? "" : previousOption.environmentId();
        String previousServerEnv = BelieveManager.getSessionManager() == null
                ? "" : BelieveManager.getSessionManager().getServerEnv();

        serverArray = resolveServerArray();
        // An empty list leaves the previous labels, index and environment untouched.
        if (serverArray.length == 0) {
            logger.warn("[LoginServer] refresh skipped empty server list reason={}", reason);
            return;
        }

        // A -1 from the search means neither key matched any rebuilt option.
        int selectedIndex = findServerOptionIndex(previousEnvironmentId, previousServerEnv);
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        curServerIndex = selectedIndex;
        currentServer = serverArray[selectedIndex];
        BelieveManager.getSessionManager().setCurrentServer(currentServer);
        serverLabel.setText(currentServer);
        setServerEnv(selectedIndex);
        // Persists the sanitized session index written by setServerEnv, not selectedIndex
        // directly.
        BelieveConfig.put("curServer", BelieveManager.getSessionManager().getCurServerIndex());

        // Updates an open server dialog in place so its rows and selection match the rebuilt
        // options.
        if (activeServerListView != null) {
            activeServerListView.setItems(FXCollections.observableArrayList(serverArray));
            activeServerListView.getSelectionModel().select(selectedIndex);
            activeServerListView.refresh();
        }

        logger.info("[LoginServer] refreshed server options reason={} selectedIndex={} label={} env={}",
                reason, selectedIndex, currentServer, BelieveManager.getSessionManager().getServerEnv());
    }

    /**
     * Prefers the session's index over the local field; returns null when the index is outside the
     * current options.
     */
    private LoginServerEnvironmentOptions.ServerOption currentServerOption() {
        int index = BelieveManager.getSessionManager() == null
                ? curServerIndex : BelieveManager.getSessionManager().getCurServerIndex();
        if (serverOptions == null || index < 0 || index >= serverOptions.size()) {
            return null;
        }
        return serverOptions.get(index);
    }

    /**
     * Two passes with case-insensitive comparison: an environment id match wins over a server env
     * match, and a blank key skips its pass. Returns -1 when the options are empty or nothing
     * matches.
     */
    private int findServerOptionIndex(String environmentId, String serverEnv) {
        if (serverOptions == null || serverOptions.isEmpty()) {
            return -1;
        }
        if (environmentId != null && !environmentId.isBlank()) {
            for (int i = 0; i < serverOptions.size(); i++) {
                if (environmentId.equalsIgnoreCase(serverOptions.get(i).environmentId())) {
                    return i;
                }
            }
        }
        if (serverEnv != null && !serverEnv.isBlank()) {
            for (int i = 0; i < serverOptions.size(); i++) {
                if (serverEnv.equalsIgnoreCase(serverOptions.get(i).serverEnv())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Needs both a scene and a window; called from initialize and from every languageChanged, so
     * it can run several times on the same stage.
     */
    private void attachLoginTitleBarWhenReady() {
        if (rootPane == null || titleBar == null || rootPane.getScene() == null || rootPane.getScene().getWindow() == null) {
            return;
        }

        Stage stage = (Stage) rootPane.getScene().getWindow();
        titleBar.attach(stage);
        titleBar.setMode(TitleBar.TitleBarMode.LOGIN);
        titleBar.setWindowTitle(BelieveManager.getI18nUtil().get("app.name"));
        titleBar.applyTheme(BelieveManager.getSessionManager().getStyleMode());
        // Closing the login window ends the whole process rather than just hiding the stage.
        titleBar.setCloseAction(() -> {
            Platform.exit();
            System.exit(0);
        });
        // On macOS the font passes run again once the title bar is attached, so its nodes receive
        // the same language style class and font objects.
        if (BelieveConfig.isMac()) {
            applyLoginFontStackByLanguage();
            forceMacLoginFontObjectsByLanguage();
        }
    }

    /**
     * Sequence: style class on the root and title bar, font-family merged into the root's inline
     * style, the same family pushed to text nodes, then the Mac skin pass. Errors are only logged,
     * so a font failure never blocks the login view.
     */
    private void applyLoginFontStackByLanguage() {
        if (rootPane == null) {
            return;
        }
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = getLoginFontStackForLanguage(langCode);
            applyMacLoginFontStyleClass(rootPane, langCode);
            applyMacLoginFontStyleClass(titleBar, langCode);
            rootPane.setStyle(mergeFontStyle(rootPane.getStyle(), fontStack));
            applyFontFamilyToTextNodes(rootPane, fontStack);
            forceLoginSkinFontStyle(fontStack);
            logger.debug("[LoginFont] Applied language font stack, langCode={}, fontStack={}", langCode, fontStack);
        } catch (Exception e) {
            logger.warn("[LoginFont] apply language font stack failed", e);
        }
    }

    /**
     * Returns the trimmed, lower-cased API language code, or "" when the session has none.
     */
    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }

    private String mergeFontStyle(String existingStyle, String fontStack) {
        return FontManager.mergeFontStyle(existingStyle, fontStack);
    }

    private void applyFontFamilyToTextNodes(Node node, String fontStack) {
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * On macOS both Chinese variants map to "system"; every other case uses FontManager's stack
     * for the code.
     */
    private String getLoginFontStackForLanguage(String langCode) {
        String family = getMacLoginChineseFontFamily(langCode);
        if (family != null) {
            return toJavaFxFontFamilyValue(family);
        }

        return FontManager.getFontStackForLanguage(langCode);
    }

    private String getMacLoginChineseFontFamily(String langCode) {
        if (!BelieveConfig.isMac()) {
            return null;
        }

        // Hyphens become underscores so "zh-TW" and "zh_tw" both match; outside macOS the method
        // returns null before any comparison.
        String normalized = langCode == null ? "" : langCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if ("cn".equals(normalized) || "zh_cn".equals(normalized)) {
            return "system";
        }
        if ("tw".equals(normalized) || "zh_tw".equals(normalized) || "zh_hant".equals(normalized)) {
            return "system";
        }
        return null;
    }

    /**
     * Leaves "system" and already-quoted values as they are, otherwise strips quotes and re-wraps.
     * For example My Font becomes "My Font" with quotes added; a blank family falls back to the
     * language font stack.
     */
    private String toJavaFxFontFamilyValue(String family) {
        if (family == null || family.isBlank()) {
            return FontManager.getFontStackForLanguage(resolveCurrentLanguageCode());
        }
        if ("system".equalsIgnoreCase(family) || family.startsWith("\"")) {
            return family;
        }
        return "\"" + family.replace("\"", "") + "\"";
    }

    /**
     * Both Mac classes are removed even on other platforms, so switching away from Chinese always
     * clears the previous class.
     */
    private void applyMacLoginFontStyleClass(Node node, String langCode) {
        if (node == null) {
            return;
        }
        node.getStyleClass().removeAll(MAC_LOGIN_FONT_TW_CLASS, MAC_LOGIN_FONT_CN_CLASS);
        if (!BelieveConfig.isMac()) {
            return;
        }

        String normalized = langCode == null ? "" : langCode.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if ("cn".equals(normalized) || "zh_cn".equals(normalized)) {
            node.getStyleClass().add(MAC_LOGIN_FONT_CN_CLASS);
        } else if ("tw".equals(normalized) || "zh_tw".equals(normalized) || "zh_hant".equals(normalized)) {
            node.getStyleClass().add(MAC_LOGIN_FONT_TW_CLASS);
        }
    }

    /**
     * Besides CSS, sets Font objects directly on nodes; non-Chinese languages use FontManager's
     * resolved family instead of "system".
     */
    private void forceMacLoginFontObjectsByLanguage() {
        if (rootPane == null || !BelieveConfig.isMac()) {
            return;
        }
        try {
            String family = getMacLoginChineseFontFamily(resolveCurrentLanguageCode());
            if (family == null) {
                family = FontManager.getResolvedFontFamilyForLanguage(resolveCurrentLanguageCode());
            }
            // Sets the raw family name on node fonts, while the skin pass below needs the quoted
            // CSS form.
            forceFontObjectOnTextNodes(rootPane, family);
            forceLoginSkinFontStyle(toJavaFxFontFamilyValue(family));
        } catch (Exception e) {
            logger.warn("[LoginFont] force mac font object failed", e);
        }
    }

    /**
     * applyCss runs first so control skins have created their inner nodes before lookupAll
     * searches for them.
     */
    private void forceLoginSkinFontStyle(String fontStack) {
        if (rootPane == null || !BelieveConfig.isMac() || fontStack == null || fontStack.isBlank()) {
            return;
        }
        rootPane.applyCss();
        forceLoginSkinFontStyleForSelector(".text", fontStack);
        forceLoginSkinFontStyleForSelector(".label", fontStack);
        forceLoginSkinFontStyleForSelector(".button", fontStack);
        forceLoginSkinFontStyleForSelector(".radio-button", fontStack);
        forceLoginSkinFontStyleForSelector(".hyperlink", fontStack);
        forceLoginSkinFontStyleForSelector(".text-field", fontStack);
        forceLoginSkinFontStyleForSelector(".password-field", fontStack);
    }

    /**
     * Bound properties are skipped because JavaFX throws when a bound property is set directly.
     */
    private void forceLoginSkinFontStyleForSelector(String selector, String fontStack) {
        for (Node node : rootPane.lookupAll(selector)) {
            if (!node.styleProperty().isBound()) {
                node.setStyle(mergeFontStyle(node.getStyle(), fontStack));
            }
            // Quotes are stripped since Font.font expects a bare family name rather than a CSS
            // value.
            if (node instanceof Text text && !text.fontProperty().isBound()) {
                text.setFont(resolveFont(fontStack.replace("\"", ""), text.getFont()));
            }
        }
    }

    /**
     * Depth-first over the whole subtree. Labeled is tested before TextInputControl and Text, so
     * each node gets at most one font assignment before its children are visited.
     */
    private void forceFontObjectOnTextNodes(Node node, String family) {
        if (node == null || family == null || family.isBlank()) {
            return;
        }
        if (node instanceof Labeled labeled && !labeled.fontProperty().isBound()) {
            labeled.setFont(resolveFont(family, labeled.getFont()));
        } else if (node instanceof TextInputControl input && !input.fontProperty().isBound()) {
            input.setFont(resolveFont(family, input.getFont()));
        } else if (node instanceof Text text && !text.fontProperty().isBound()) {
            text.setFont(resolveFont(family, text.getFont()));
        }
        if (node instanceof Parent parent) {
            for (Node child : parent.getChildrenUnmodifiable()) {
                forceFontObjectOnTextNodes(child, family);
            }
        }
    }

    /**
     * Keeps the current size and approximates weight and posture from the font's style name. For
     * example "Bold Italic" gives BOLD and ITALIC, "Heavy" gives BOLD and "Regular" gives NORMAL
     * and REGULAR. A null font uses the default size.
     */
    private Font resolveFont(String family, Font current) {
        double size = current == null ? Font.getDefault().getSize() : current.getSize();
        String style = current == null ? "" : current.getStyle().toLowerCase(Locale.ROOT);
        FontWeight weight = style.contains("bold") || style.contains("black") || style.contains("heavy")
                ? FontWeight.BOLD : FontWeight.NORMAL;
        FontPosture posture = style.contains("italic") ? FontPosture.ITALIC : FontPosture.REGULAR;
        return Font.font(family, weight, posture, size);
    }


    /**
     * 處理同意區域點擊。
     */
    @FXML
    private void toggleAgree(javafx.scene.input.MouseEvent event) {
        // Turning consent on succeeds only if both documents were opened first; their flags are
        // set by openUserAgreement and openPrivacyPolicy. Otherwise the flag reverts, the area is
        // highlighted and a prompt explains why.
        agreed = !agreed;
// 寫入config
        if (agreed) {
            //確認檢查兩項條款都點過了
            boolean clickUserAgreement = BelieveConfig.get("ClickUserAgreement", boolean.class) == null ? false : BelieveConfig.get("ClickUserAgreement", boolean.class);
            // A missing key counts as not clicked.
            boolean clickPrivacyPolicy = BelieveConfig.get("ClickPrivacyPolicy", boolean.class) == null ? false : BelieveConfig.get("ClickPrivacyPolicy", boolean.class);

            if (clickUserAgreement && clickPrivacyPolicy){
                setAgree(agreed);
                BelieveConfig.put("agreed", agreed);
            }else{
                // The in-memory flag is reset and nothing is persisted, so the config keeps
                // whatever "agreed" value it had.
                agreed=false;
                setAgree(false);
                showConsentReminderHighlight();
                com.zentaria.f914.util.PromptBox.showNotification(
                        com.zentaria.f914.Main.getStage(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("agree05"),
                        true,
                        330,
                        80
                );
            }
        } else {
            // Turning consent off is always accepted and persisted as false.
            setAgree(false);
            BelieveConfig.put("agreed", agreed);
        }

    }

    private void setAgree(){
        // Reads the persisted flag into the field; a missing key counts as false.
        agreed=BelieveConfig.get("agreed", boolean.class) == null ? false : BelieveConfig.get("agreed", boolean.class);
        setAgree(agreed);
    }

    private void setAgree(boolean agreed){
        agreeCheckBoxmark.setVisible(agreed);
        if (agreed) {
            // Checked before adding so repeated calls do not stack duplicate "selected" classes.
            if (!agreeBox.getStyleClass().contains("selected")) {
                agreeBox.getStyleClass().add("selected");
            }
        } else {
            agreeBox.getStyleClass().remove("selected");
        }
    }

    private void showConsentReminderHighlight() {
        // Re-dispatches itself onto the FX thread, so it may be called from any thread.
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::showConsentReminderHighlight);
            return;
        }
        if (agreeArea == null) {
            return;
        }

        // Stopping the old timer prevents its finish handler from removing the class during the
        // new 3-second window.
        if (consentHighlightTimer != null) {
            consentHighlightTimer.stop();
        }

        if (!agreeArea.getStyleClass().contains(CONSENT_REMINDER_HIGHLIGHT_CLASS)) {
            agreeArea.getStyleClass().add(CONSENT_REMINDER_HIGHLIGHT_CLASS);
        }

        PauseTransition timer = new PauseTransition(Duration.seconds(3));
        timer.setOnFinished(event -> {
            agreeArea.getStyleClass().remove(CONSENT_REMINDER_HIGHLIGHT_CLASS);
            // The field is cleared only if it still references this timer, so a newer timer's
            // reference is never dropped.
            if (consentHighlightTimer == timer) {
                consentHighlightTimer = null;
            }
        });
        consentHighlightTimer = timer;
        timer.playFromStart();
    }


    /**
     * 若「記住我」啟用，自動填入帳號密碼。
     */
    private void autoFillCredentials() {
        // No saved username means nothing is filled in and no automatic login happens.
        String savedUsername = CredentialManager.getSavedUsername();
        if (savedUsername == null) {
            return;
        }

        usernameField.setText(savedUsername);
        rememberPassword.setSelected(true);
        // 僅在允許時於背景讀取已儲存密碼並自動登入
        if (!CredentialManager.shouldRestoreSavedPassword()) {
            // With a saved username but password restore disallowed, only the username and
            // checkbox are restored.
            return;
        }
        // Controls stay disabled while the password is read off the FX thread, so the user cannot
        // start a competing login.
        setCredentialControlsDisabled(true);
        Task<String> load = new Task<>() {
            @Override
            protected String call() {
                return CredentialManager.getSavedPassword(savedUsername);
            }
        };
        // Runs on the FX thread; a non-empty password triggers login immediately. A null or empty
        // password leaves the field blank and waits for manual input.
        load.setOnSucceeded(event -> {
            setCredentialControlsDisabled(false);
            String password = load.getValue();
            if (password != null && !password.isEmpty()) {
                passAuthField.setText(password);
                logining(savedUsername, password);
            }
        });
        // A failed read only re-enables the controls, with no message shown.
        load.setOnFailed(event -> setCredentialControlsDisabled(false));
        Thread thread = new Thread(load, "load-saved-credentials");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Covers every control that could start or change a login; logining also disables loginButton
     * separately while an attempt runs.
     */
    private void setCredentialControlsDisabled(boolean disabled) {
        loginButton.setDisable(disabled);
        usernameField.setDisable(disabled);
        passAuthField.setDisable(disabled);
        passAuthVisibleField.setDisable(disabled);
        rememberPassword.setDisable(disabled);
        forgetAccount.setDisable(disabled);
        lblScan.setDisable(disabled);
    }

    @FXML
    private void handleForgetAccount() {
        // Ignored while a login runs, so credentials are never cleared in the middle of an
        // attempt.
        if (loginInProgress.get()) {
            return;
        }
        // Captured before the background task so the task clears that account even if the field
        // changes meanwhile.
        String savedUsername = CredentialManager.getSavedUsername();
        setCredentialControlsDisabled(true);
        Task<Boolean> clear = new Task<>() {
            @Override
            protected Boolean call() {
                return CredentialManager.clearCredentials(savedUsername);
            }
        };
        // The fields are cleared whether or not the store reported success; false only adds a
        // failure notice.
        clear.setOnSucceeded(event -> {
            usernameField.clear();
            passAuthField.clear();
            passAuthVisibleField.clear();
            rememberPassword.setSelected(false);
            setCredentialControlsDisabled(false);
            if (!clear.getValue()) {
                showLoginFailureNotification(BelieveManager.getI18nUtil().get("login.forgetAccountFailed"));
            }
        });
        clear.setOnFailed(event -> {
            setCredentialControlsDisabled(false);
            showLoginFailureNotification(BelieveManager.getI18nUtil().get("login.forgetAccountFailed"));
        });
        Thread thread = new Thread(clear, "forget-saved-credentials");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * 登入按鈕處理。
     */
    @FXML
    private void handleLoginButtonAction() {
        // Consent is read from config, not the in-memory field, so a failed toggleAgree attempt
        // cannot unlock login.
        agreed=BelieveConfig.get("agreed", boolean.class) == null ? false : BelieveConfig.get("agreed", boolean.class);

        if (!agreed){
            showConsentReminderHighlight();
            // Prompt size depends on language: 320 by 80 for "tw" and "cn", 400 by 130 for "ta",
            // 400 by 110 for "kn", and 400 by 100 otherwise.
            int iWidth=400;
            int iHeight=100;

            if(BelieveManager.getSessionManager().getCurApiLanguage().equals("tw") ||
                    BelieveManager.getSessionManager().getCurApiLanguage().equals("cn")
            ){
                iWidth=320;
                iHeight=80;

            }else if(BelieveManager.getSessionManager().getCurApiLanguage().equals("ta") ){
                iWidth=400;
                iHeight=130;

            }else if(BelieveManager.getSessionManager().getCurApiLanguage().equals("kn") ){
                iWidth=400;
                iHeight=110;
            }

            com.zentaria.f914.util.PromptBox.showNotification(
                    com.zentaria.f914.Main.getStage(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("agreement"),
                    true, iWidth, iHeight);
            return;
        }
        final String username = usernameField.getText();
        // The field that is currently shown is used. The hidden one can hold stale text if the
        // visibility was toggled.
        String passAuth = isPasswordVisible ? passAuthVisibleField.getText() : passAuthField.getText();
        //取值
        if(passAuth==null||passAuth.length()<=0){
            // If the shown field is empty, the masked field's text is used. For example, an empty
            // visible field while the masked one holds text logs in with the masked text.
            passAuth = passAuthField.getText();
        }

        final String passAuth2 =  passAuth;

        // Both values must be non-empty; whitespace-only text passes this check, and the username
        // is normalized only later in logining.
        if (!username.isEmpty() && !passAuth2.isEmpty()) {
            logining(username, passAuth2);
        } else {

            com.zentaria.f914.util.PromptBox.showNotification(
                    com.zentaria.f914.Main.getStage(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("passErr"),
                    true, 300, 100);
        }
    }

    /**
     * 處理登入流程。
     * @param username UI 輸入的原始使用者帳號，登入前會正規化為半型帳號。
     * @param passAuth UI 輸入密碼
     */
    private void logining(String username, String passAuth){
        // Read on the FX thread before work moves to other threads, so later checkbox changes do
        // not affect this attempt's save.
        final boolean remember = rememberPassword.isSelected();
        // Atomic test-and-set so only one attempt runs; a second caller returns without any UI
        // feedback.
        if (!loginInProgress.compareAndSet(false, true)) {
            logger.warn("[LOGIN_FLOW] skip duplicate login request while previous attempt still running");
            return;
        }
        loginButton.setDisable(true);
        // Full-width characters are normalized first, and the field shows the normalized name so
        // the user sees what was sent.
        final String normalizedUsername = normalizeLoginUsername(username);
        if (!normalizedUsername.equals(username)) {
            usernameField.setText(normalizedUsername);
        }
        
        // 審計:登入嘗試 (帳號/環境/語系/來源)
        AuthAuditLogger.loginAttempt(
            normalizedUsername,
            BelieveManager.getSessionManager().getServerEnv(),
            BelieveManager.getSessionManager().getCurApiLanguage(),
            "ui"
        );
        
        //顯示讀取進度畫面
        String progressDesc = BelieveManager.getI18nUtil().get("progress.Loading");

        final LoadingDialog lightDialog;
        logger.info("AppSettings logining styleMode : {}",BelieveManager.getSessionManager().getStyleMode());

        // Any style mode other than "light", including null, gets the dark dialog.
        if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
            lightDialog = new LoadingDialog(
                    rootPane.getScene().getWindow(),
                    LoadingDialog.Theme.LIGHT,progressDesc);
        } else {
            lightDialog = new LoadingDialog(
                    rootPane.getScene().getWindow(),
                    LoadingDialog.Theme.DARK, progressDesc);
        }

        lightDialog.show();
        // Progress marks 0.23, 0.30, 0.33, 0.87, 0.97 and 1.0 are set at fixed steps, not
        // measured.
        lightDialog.setProgress(0.23);
        lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("login.step.checkUser"));

        // The session, connection generation and environment are captured now so later steps can
        // tell whether they still belong to this attempt.
        final SessionManager loginSession = BelieveManager.getSessionManager();
        final long startingConnectionGeneration = loginSession.getConnectionGeneration();
        final String loginEnvironment = loginSession.getServerEnv();
        final AtomicBoolean loginWindowOpen = new AtomicBoolean(true);
        final Window loginWindow = rootPane.getScene().getWindow();
        // Closing or hiding the login window marks the attempt stale through loginWindowOpen.
        final EventHandler<WindowEvent> hiddenHandler = event -> loginWindowOpen.set(false);
        loginWindow.addEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
        final java.util.function.BooleanSupplier lifecycleCurrent =
                loginCommunication.getInstance().loginAttemptGuard(loginSession);
        // All four conditions must hold for any step to continue. For example, switching servers
        // mid-attempt changes the session env, so the next check fails and the task returns -5.
        final java.util.function.BooleanSupplier loginCurrent = () -> loginWindowOpen.get()
                && loginInProgress.get()
                && lifecycleCurrent.getAsBoolean()
                && Objects.equals(loginEnvironment, loginSession.getServerEnv());
        // Holds the token this attempt wrote into the session, so the finally block can roll back
        // only its own write.
        final AtomicReference<String> publishedLoginToken = new AtomicReference<>();
        final AtomicBoolean xmppLoginSucceeded = new AtomicBoolean();
        // Filled with a localized message only on a LoginFailure and read by the -4 branch.
        final AtomicReference<String> authenticationFailureMessage =
                new AtomicReference<>("");
        //檢查帳密建立連線
        var loginTask = new javafx.concurrent.Task<Integer>() {
            // Result codes: 1 success, -2 unexpected exception, -3 precheck failed, -4
            // authentication rejected, -5 stale or cancelled. Other values come from
            // loginCommunication; the handler shows a credentials message for 0 and a connection
            // message for -1.
            @Override protected Integer call() {
                try {
                    // If this refresh changes the selected environment, loginEnvironment no longer
                    // matches and the check below ends the attempt with -5.
                    boolean networkChanged = DynamicPortManager.getInstance().refreshNetworkSettings();
                    if (networkChanged || DynamicPortManager.getInstance().isLastSettingsChanged()) {
                        refreshLoginServerOptionsOnFxAndWait("login_network_settings_changed");
                    }
                    Platform.runLater(() -> {
                        lightDialog.setProgress(0.30);
                        lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("login.step.authenticating"));
                    });
                    // First staleness check, made before any network authentication.
                    if (!loginCurrent.getAsBoolean()) return -5;

                    DesktopLoginClient client = new DesktopLoginClient(loginSession);
                    // try-with-resources closes the authentication result whether binding
                    // succeeds, is rejected or throws.
                    try (DesktopLoginFlow.Authentication auth =
                                 client.authenticate(normalizedUsername, passAuth)) {
                        logger.info("[LOGIN_BIND] stage=authenticated validateCode={}",
                                auth.validateCode());
                        // A false precheck aborts with -3, which the handler closes without
                        // showing any message.
                        if (!QRCodeLogin.checkUserNO(normalizedUsername)) {
                            logger.warn("[LOGIN_FLOW] abort before xmpp login user={} stage=precheck", normalizedUsername);
                            AuthAuditLogger.loginAbort(
                                normalizedUsername,
                                "loginTask",
                                "precheck_failed",
                                "QRCodeLogin.checkUserNO returned false"
                            );
                            return -3;
                        }
                        // The flow takes the freshness check, a device-replacement prompt, a bind
                        // call and a callback that publishes the verified token; anything other
                        // than READY ends as -5.
                        var outcome = DesktopLoginFlow.complete(
                                auth,
                                loginCurrent,
                                () -> confirmDeviceReplacement(lightDialog, loginCurrent),
                                () -> {
                                    logger.info("[LOGIN_BIND] stage=request");
                                    return client.bind(normalizedUsername, auth);
                                },
                                verified -> {
                                    // Locking on the session makes the freshness check and token
                                    // writes atomic with the rollback in finally and the
                                    // post-login steps, which lock on the same object.
                                    synchronized (loginSession) {
                                        if (!loginCurrent.getAsBoolean()) {
                                            // Thrown when the attempt went stale before
                                            // publishing; the catch below turns it into -5.
                                            throw new CancellationException();
                                        }
                                        // The device id, org id and SSO token are written
                                        // together, then the token is recorded for refresh
                                        // scheduling.
                                        loginSession.setDeviceId(client.deviceId());
                                        loginSession.setOrgId(verified.orgId());
                                        loginSession.setSsoAccessToken(verified.token());
                                        OAuthTokenRefreshManager.recordTokenLifetime(
                                                verified.token(),
                                                verified.expiresInSeconds()
                                        );
                                        publishedLoginToken.set(verified.token());
                                    }
                                }
                        );
                        // Checked again after completion because the attempt can go stale during
                        // binding.
                        if (outcome != DesktopLoginFlow.Outcome.READY
                                || !loginCurrent.getAsBoolean()) {
                            return -5;
                        }
                        logger.info("[LOGIN_BIND] stage=success");
                    }

                    Platform.runLater(() -> lightDialog.setProgress(0.33));
                    // Messaging login with the same normalized name and the freshness check; only
                    // 1 marks success.
                    int iLogin = loginCommunication.getInstance()
                            .login(lightDialog, normalizedUsername, passAuth, loginCurrent);
                    if (iLogin == 1) {
                        xmppLoginSucceeded.set(true);
                        logger.info("start login.api...");
                        return 1;
                    }
                    logger.warn("[LOGIN_FLOW] loginCommunication returned non-success user={} code={}", normalizedUsername, iLogin);
                    AuthAuditLogger.loginAbort(
                        normalizedUsername,
                        "xmpp_login",
                        "loginCommunication_failed",
                        "code=" + iLogin
                    );
                    return iLogin;
                } catch (DesktopLoginFlow.LoginFailure loginFailure) {
                    // The failure message is used as an i18n key, so the flow must report keys
                    // rather than free text.
                    authenticationFailureMessage.set(
                            BelieveManager.getI18nUtil().get(loginFailure.getMessage()));
                    logger.warn("[LOGIN_BIND] stage=rejected reason={}",
                            loginFailure.getMessage());
                    return -4;
                } catch (CancellationException cancelled) {
                    return -5;
                } catch (Exception e) {
                    // Logs the raw username while the audit entry uses the normalized one.
                    logger.error("[login] loginTask failed username={}", username, e);
                    AuthAuditLogger.loginAbort(
                        normalizedUsername,
                        "loginTask",
                        "exception",
                        e.getClass().getSimpleName()
                    );
                    return -2;
                } finally {
                    // Rollback happens only when messaging login did not succeed, the session
                    // still holds this attempt's token and the connection generation is unchanged.
                    // A newer login's token is therefore never cleared.
                    if (!xmppLoginSucceeded.get()) {
                        synchronized (loginSession) {
                            String published = publishedLoginToken.get();
                            if (published != null
                                    && Objects.equals(
                                    published,
                                    loginSession.getSsoAccessToken())
                                    && loginSession.getConnectionGeneration()
                                    == startingConnectionGeneration) {
                                loginSession.setSsoAccessToken(null);
                                loginSession.setOrgId(null);
                            }
                        }
                    }
                    // Cleared in every path so no later step can mistake a finished attempt's
                    // token for a live one.
                    publishedLoginToken.set(null);
                }
            }
        };

        // Runs on the FX thread. The hidden-window handler is removed first so it cannot affect a
        // later attempt on the same window.
        loginTask.setOnSucceeded(e -> {
            loginWindow.removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
            int success = loginTask.getValue();
            // A stale attempt, or -5, closes the dialog quietly with no message.
            if (!loginCurrent.getAsBoolean() || success == -5) {
                lightDialog.close();
                finishLoginAttempt();
                return;
            }
            // Shows the mapped rejection message and focuses and selects the password for
            // retyping.
            if (success == -4) {
                lightDialog.close();
                showLoginFailureNotification(authenticationFailureMessage.get());
                finishLoginAttempt();
            } else if (success == -3) {
                lightDialog.close();
                finishLoginAttempt();
            } else if (success == 1) {
                // Success keeps the loading dialog open and continues local preparation on a
                // separate thread.
                lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.localData"));
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.localData.dbUpgrade"));
                lightDialog.setProgress(0.87);

                // Each blocking step runs under the session lock after a freshness check; each UI
                // step is posted to the FX thread with its own check. Going stale at any point
                // stops the sequence.
                Thread postLoginThread = new Thread(() -> {
                    try {
                        synchronized (loginSession) {
                            if (!loginCurrent.getAsBoolean()) {
                                return;
                            }
                            // Runs under the lock so a concurrent rollback or new attempt cannot
                            // interleave with local data setup.
                            loginCommunication.getInstance().prepareLocalData(lightDialog, normalizedUsername);
                        }
                        Platform.runLater(() -> {
                            if (!loginCurrent.getAsBoolean()) {
                                return;
                            }
                            lightDialog.setMessage(BelieveManager.getI18nUtil().get("progress.Loading"));
                            lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.serverSync"));
                            lightDialog.setProgress(0.97);
                        });

                        synchronized (loginSession) {
                            if (!loginCurrent.getAsBoolean()) {
                                return;
                            }
                            // Credentials are saved only after messaging login and local data
                            // succeeded; remember was captured when the attempt started.
                            CredentialManager.saveCredentials(normalizedUsername, passAuth, remember);
                        }

                        Platform.runLater(() -> {
                            if (!loginCurrent.getAsBoolean()) {
                                return;
                            }
                            lightDialog.setProgress(1.0);
                            lightDialog.close();
                            // Three callbacks: proceed to the main window, mark the login busy
                            // while an update runs, and continue if the update did not restart the
                            // app.
                            UpdateCheckAction.triggerForLogin(
                                    rootPane,
                                    () -> startMainWindowFlow(normalizedUsername, lifecycleCurrent),
                                    () -> {
                                        if (loginCurrent.getAsBoolean()) {
                                            markLoginUpdateInProgress();
                                        }
                                    },
                                    () -> continueAfterLoginUpdateDidNotRestart(normalizedUsername, lifecycleCurrent)
                            );
                            logger.info("end login.api...");
                        });
                    } catch (ExceptionInInitializerError | NoClassDefFoundError ex) {
                        // Initialization errors are caught separately because catch Exception does
                        // not cover Errors.
                        logger.error("[login] postLoginThread failed with initialization error username={}", username, ex);
                        Platform.runLater(() -> {
                            lightDialog.close();
                            // The loading dialog closes in any case; the message and the flag
                            // reset happen only while the lifecycle guard is current.
                            if (!lifecycleCurrent.getAsBoolean()) {
                                return;
                            }
                            com.zentaria.f914.util.PromptBox.showNotification(
                                    com.zentaria.f914.Main.getStage(),
                                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                                    BelieveManager.getI18nUtil().get("connectErrDesc"),
                                    true, 300, 100);
                            finishLoginAttempt();
                        });
                    } catch (Exception ex) {
                        // Any other exception gets the same connection-error message.
                        logger.error("[login] postLoginThread failed username={}", username, ex);
                        Platform.runLater(() -> {
                            lightDialog.close();
                            if (!lifecycleCurrent.getAsBoolean()) {
                                return;
                            }
                            com.zentaria.f914.util.PromptBox.showNotification(
                                    com.zentaria.f914.Main.getStage(),
                                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                                    BelieveManager.getI18nUtil().get("connectErrDesc"),
                                    true, 300, 100);
                            finishLoginAttempt();
                        });
                    }
                });

                postLoginThread.setDaemon(true);
                postLoginThread.start();
            } else if (success == -1) {
                // -1 shows the connection error text.
                lightDialog.close();
                com.zentaria.f914.util.PromptBox.showNotification(
                        com.zentaria.f914.Main.getStage(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("connectErrDesc"),
                        true, 300, 100);
                finishLoginAttempt();
            } else if (success == 0) {
                lightDialog.close();
                // 0 shows the wrong-credentials text and focuses the password field.
                showLoginFailureNotification(BelieveManager.getI18nUtil().get("userOrPass"));
                finishLoginAttempt();
            } else if (success == -2) {
                // -2 comes from an exception inside the task and also shows the connection error.
                lightDialog.close();
                com.zentaria.f914.util.PromptBox.showNotification(
                        com.zentaria.f914.Main.getStage(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("connectErrDesc"),
                        true, 300, 100);
                finishLoginAttempt();
            } else {
                // Any other code is logged and reported as a connection error so the attempt still
                // ends.
                lightDialog.close();
                logger.warn("[login] unexpected login result code={}", success);
                com.zentaria.f914.util.PromptBox.showNotification(
                        com.zentaria.f914.Main.getStage(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("connectErrDesc"),
                        true, 300, 100);
                finishLoginAttempt();
            }
        });
        // Reached only when call() throws something it does not catch, which means an Error, since
        // call() catches Exception.
        loginTask.setOnFailed(e -> {
            loginWindow.removeEventHandler(WindowEvent.WINDOW_HIDDEN, hiddenHandler);
            lightDialog.close();
            com.zentaria.f914.util.PromptBox.showNotification(
                    com.zentaria.f914.Main.getStage(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("userOrPass"),
                    true, 300, 100);
            finishLoginAttempt();
        });

        //登入流程
        Thread loginThread = new Thread(loginTask);
        // Daemon thread, so a hung login does not keep the JVM alive on exit.
        loginThread.setDaemon(true);
        loginThread.start();
    }

    /**
     * Called from the login worker: it posts the prompt to the FX thread and blocks on the future.
     * Calling it on the FX thread would wait on work queued behind itself. It returns false when
     * stale, on dialog errors or on interruption.
     */
    private boolean confirmDeviceReplacement(
            LoadingDialog loading,
            java.util.function.BooleanSupplier current) {
        CompletableFuture<Boolean> decision = new CompletableFuture<>();
        Platform.runLater(() -> {
            if (!current.getAsBoolean()) {
                decision.complete(false);
                return;
            }
            // The loading dialog is hidden while the confirmation is shown and reappears only if
            // the attempt is still current.
            loading.close();
            try {
                boolean confirmed = com.zentaria.f914.util.PromptBox
                        .showDeviceLoginConfirmation(
                                (Stage) rootPane.getScene().getWindow());
                // A confirmation counts only if the attempt is still current after the user
                // answers.
                decision.complete(confirmed && current.getAsBoolean());
            } catch (Exception dialogError) {
                decision.complete(false);
            } finally {
                if (current.getAsBoolean()) {
                    loading.show();
                }
            }
        });
        try {
            return decision.get();
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (ExecutionException error) {
            return false;
        }
    }

    /**
     * Categories are tested in order and the first match wins. For example "invalid account, does
     * not exist" hits "invalid" first and yields "userOrPass". Empty or unmatched text gives
     * "login.auth.unavailable".
     */
    private String normalizeLoginAuthenticationFailure(String errorMessage) {
        String normalized = errorMessage == null ? "" : errorMessage.trim();
        if (normalized.isEmpty()) {
            return BelieveManager.getI18nUtil().get("login.auth.unavailable");
        }
        String lower = normalized.toLowerCase(Locale.ROOT);

        if (lower.contains("password")
                || lower.contains("credential")
                || lower.contains("incorrect")
                || lower.contains("invalid")
                || normalized.contains("密碼")
                || normalized.contains("密码")
                || normalized.contains("帳號")
                || normalized.contains("账号")) {
            return BelieveManager.getI18nUtil().get("userOrPass");
        }
        if (lower.contains("not exist")
                || lower.contains("does not exist")
                || normalized.contains("不存在")) {
            return BelieveManager.getI18nUtil().get("userNoExists");
        }
        if (lower.contains("not activated")
                || lower.contains("inactive")
                || normalized.contains("未啟用")
                || normalized.contains("未激活")
                || normalized.contains("沒激活")
                || normalized.contains("没激活")) {
            return BelieveManager.getI18nUtil().get("userNoActivated");
        }
        if (lower.contains("disabled")
                || lower.contains("deactivated")
                || normalized.contains("停用")
                || normalized.contains("禁用")) {
            return BelieveManager.getI18nUtil().get("userNoDisabled");
        }
        return BelieveManager.getI18nUtil().get("login.auth.unavailable");
    }

    /**
     * Same ordering as the UI mapping but returns fixed log tokens, with an extra "http_failed"
     * category tested just before the generic fallback.
     */
    private String normalizeLoginAuthFailureForLog(String errorMessage) {
        String normalized = errorMessage == null ? "" : errorMessage.trim();
        if (normalized.isEmpty()) {
            return "empty_error";
        }

        String lower = normalized.toLowerCase(Locale.ROOT);
        if (lower.contains("password")
                || lower.contains("credential")
                || lower.contains("incorrect")
                || lower.contains("invalid")
                || normalized.contains("密碼")
                || normalized.contains("密码")
                || normalized.contains("帳號")
                || normalized.contains("账号")) {
            return "invalid_credentials";
        }
        if (lower.contains("not exist")
                || lower.contains("does not exist")
                || normalized.contains("不存在")) {
            return "account_not_exists";
        }
        if (lower.contains("not activated")
                || lower.contains("inactive")
                || normalized.contains("未啟用")
                || normalized.contains("未激活")
                || normalized.contains("沒激活")
                || normalized.contains("没激活")) {
            return "account_not_activated";
        }
        if (lower.contains("disabled")
                || lower.contains("deactivated")
                || normalized.contains("停用")
                || normalized.contains("禁用")) {
            return "account_disabled";
        }
        if (lower.contains("http")) {
            return "http_failed";
        }
        return "authentication_failed";
    }

    /**
     * Safe to call from any thread; it re-posts itself onto the FX thread.
     */
    private void showLoginFailureNotification(String message) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showLoginFailureNotification(message));
            return;
        }

        showNotification(message);

        // Focuses whichever password field is shown and selects its text so the next keystroke
        // replaces it.
        TextField activePasswordField = isPasswordVisible ? passAuthVisibleField : passAuthField;
        if (activePasswordField != null) {
            activePasswordField.requestFocus();
            activePasswordField.selectAll();
        }
    }

    /**
     * The flag is cleared at once; the button is re-enabled on the next FX pulse.
     */
    private void finishLoginAttempt() {
        loginInProgress.set(false);
        Platform.runLater(() -> loginButton.setDisable(false));
    }

    /**
     * Sets the flag back to true after an update starts so no new login can begin while the update
     * runs.
     */
    private void markLoginUpdateInProgress() {
        loginInProgress.set(true);
        Platform.runLater(() -> loginButton.setDisable(true));
    }

    /**
     * If a main stage already exists, focuses it and closes login instead of building a second
     * one; otherwise continues the normal main-window flow.
     */
    private void continueAfterLoginUpdateDidNotRestart(String normalizedUsername, java.util.function.BooleanSupplier current) {
        Platform.runLater(() -> {
            if (!current.getAsBoolean()) {
                return;
            }
            Stage existingMain = findExistingMainStage();
            if (existingMain != null) {
                logger.info("[LOGIN_FLOW] update did not restart; existing main stage found, closing login stage");
                focusStage(existingMain);
                closeLoginStageIfPresent();
                // Only the flag is cleared here, since the login stage is already closing.
                loginInProgress.set(false);
                return;
            }

            logger.info("[LOGIN_FLOW] update did not restart; continue to main window");
            startMainWindowFlow(normalizedUsername, current);
        });
    }

    /**
     * On success or failure it ends the attempt through finishLoginAttempt; failure also shows a
     * connection error.
     */
    private void startMainWindowFlow(String normalizedUsername, java.util.function.BooleanSupplier current) {
        if (!current.getAsBoolean()) {
            return;
        }
        switchToMainWindow(
            current,
            () -> {
                logger.info("[LOGIN_FLOW] stage=switch_main.success user={}", normalizedUsername);
                finishLoginAttempt();
            },
            () -> {
                logger.error("[LOGIN_FLOW] stage=switch_main.error user={}", normalizedUsername);
                com.zentaria.f914.util.PromptBox.showNotification(
                    com.zentaria.f914.Main.getStage(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("connectErrDesc"),
                    true, 300, 100);
                finishLoginAttempt();
            }
        );
    }

    private String normalizeLoginUsername(String username) {
        if (username == null) {
            return "";
        }
        return toHalfWidth(username).replace('　', ' ').trim();
    }

    /**
     * U+FF01 to U+FF5E are shifted down by 0xFEE0 to ASCII 0x21 to 0x7E. For example 'Ａ' (U+FF21)
     * becomes 'A' (U+0041); U+3000 becomes a space and all other characters are kept.
     */
    private String toHalfWidth(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        StringBuilder sb = new StringBuilder(input.length());
        for (char c : input.toCharArray()) {
            if (c == '　') {
                sb.append(' ');
            } else if (c >= 0xFF01 && c <= 0xFF5E) {
                sb.append((char) (c - 0xFEE0));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private void switchToMainWindow(java.util.function.BooleanSupplier current,
                                    Runnable onSuccess,
                                    Runnable onFailure) {
        // The whole switch runs on the FX thread; any exception inside it calls onFailure.
        Platform.runLater(() -> {
            if (!current.getAsBoolean()) {
                return;
            }
            try {
                logger.info("[LOGIN_FLOW] stage=switch_main.start");

                // Reuses an existing main stage so a repeated login never opens a second main
                // window.
                Stage existingMain = findExistingMainStage();
                if (existingMain != null) {
                    logger.info("[LOGIN_FLOW] stage=switch_main.skip_existing");
                    focusStage(existingMain);
                    closeLoginStageIfPresent();
                    if (onSuccess != null) {
                        onSuccess.run();
                    }
                    return;
                }

                // The login stage is closed and cleared from the session before the main view is
                // loaded.
                Stage loginStage = (Stage) loginButton.getScene().getWindow();
                loginStage.close();
                BelieveManager.getSessionManager().setStageLogin(null);

                // MainWindows.fxml is loaded with the localized loader so its texts use the
                // current locale.
                LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/mainwindows/MainWindows.fxml"));
                Parent root = loader.load();
                MainWindowsController controller = loader.getController();

                Stage mainStage = new Stage();
                // Initial and minimum sizes come from the primary screen's sizing policy.
                WindowSizingPolicy.WindowMetrics metrics = WindowSizingPolicy.forScreen(Screen.getPrimary());
                double initWidth = metrics.initialWidth();
                double initHeight = metrics.initialHeight();
                double minWidth = metrics.minWidth();
                double minHeight = metrics.minHeight();

                // The cast requires the FXML root to be a Region so its preferred size can be set.
                Region rootRegion = (Region) root;
                rootRegion.setPrefWidth(initWidth);
                rootRegion.setPrefHeight(initHeight);
                rootRegion.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);

                //設定style
                Scene mainScene = new Scene(root, initWidth, initHeight);
                // A transparent fill and stage style let the root's own shape and background show
                // instead of a window frame.
                mainScene.setFill(Color.TRANSPARENT);
                mainStage.setScene(mainScene);
                mainStage.getIcons().add(new Image(getClass().getResourceAsStream("/images/believe-87x87.png")));
                mainStage.initStyle(StageStyle.TRANSPARENT);
                mainStage.setTitle(BelieveManager.getI18nUtil().get("app.name"));

                mainStage.setResizable(true);
                mainStage.setMinWidth(minWidth);
                mainStage.setMinHeight(minHeight);

                //設定拖曳主視窗設定
                Node head = root.lookup("#head");
                // Dragging is wired only when the view has a "#head" node; without it the
                // undecorated window cannot be moved this way.
                if (head != null) {
                    head.setOnMousePressed(event -> {
                        xOffset = event.getSceneX();
                        yOffset = event.getSceneY();
                    });
                    head.setOnMouseDragged(event -> {
                        mainStage.setX(event.getScreenX() - xOffset);
                        mainStage.setY(event.getScreenY() - yOffset);
                    });
                }

                // Checked after construction but before the stage is registered globally, so a
                // stale attempt leaves no main stage behind.
                if (!current.getAsBoolean()) {
                    return;
                }
                BelieveManager.getSessionManager().setStageGlobal(mainStage);
                JcefBrowserLauncher.bindMainStageLifecycle(mainStage);

                // The tray manager is created later on another thread; this reference lets the
                // close handler fall back to hiding the stage if it is not ready.
                AtomicReference<TrayManager> trayManagerRef = new AtomicReference<>();
                mainStage.setOnCloseRequest(event -> {
                    // Consuming the event stops JavaFX's default close. The handler receives the
                    // Mac flag and three actions: close managed external windows, minimize to tray
                    // or hide, and dispose then exit.
                    event.consume();
                    MainWindowCloseHandler.handle(
                            BelieveConfig.isMac(),
                            () -> JcefBrowserLauncher.closeManagedExternalWindowsForNavigation(
                                    "main_window_close_request"),
                            () -> {
                                TrayManager manager = trayManagerRef.get();
                                if (manager != null) {
                                    manager.minimizeToTray();
                                } else {
                                    logger.warn("[LOGIN_FLOW] stage=tray.not_ready fallback=hide_stage");
                                    mainStage.hide();
                                    SafeValidateAccountPoller.stop();
                                }
                            },
                            () -> {
                                controller.disposeCachedHomePage("main_window_close");
                                System.exit(0);
                            });
                });

                // Shown before the controller is published and background work starts, so the
                // crash prompts below have a visible owner.
                mainStage.show();

                //將主控制器設為全域
                BelieveManager.getSessionManager().setMainWindowsController(controller);
                // Crash-report prompts are parented to the new main stage.
                CrashReportService.promptForPreviousCrashIfNeeded(mainStage);
                CrashReportService.submitPendingCrashReportAfterLogin(mainStage);
                controller.startDailyHomeOaRefreshScheduler();


                logger.info("[LOGIN_FLOW] stage=tray.init.start");
                // If the attempt went stale by the time the FX step runs, the new tray icon is
                // removed rather than registered.
                Thread trayInitThread = new Thread(() -> {
                    try {
                        if (!current.getAsBoolean()) {
                            return;
                        }
                        TrayManager trayManager = new TrayManager(mainStage, "Zentaria Believe", "/images/Icon-Small.png");
                        trayManagerRef.set(trayManager);
                        Platform.runLater(() -> {
                            if (!current.getAsBoolean()) {
                                trayManager.removeTray();
                                return;
                            }
                            BelieveManager.getSessionManager().setTrayManager(trayManager);
                            controller.setTrayManager(trayManager);
                        });
                        logger.info("[LOGIN_FLOW] stage=tray.init.done");
                    } catch (Exception trayEx) {
                        logger.error("[LOGIN_FLOW] stage=tray.init.failed", trayEx);
                    }
                }, "tray-init");
                trayInitThread.setDaemon(true);
                trayInitThread.start();

                // Local channel repair runs off the FX thread; the chat list is refreshed only
                // when a row was repaired or a public room migrated.
                Thread repairChatChannelThread = new Thread(() -> {
                    try {
                        if (!current.getAsBoolean()) {
                            return;
                        }
                        int repairedDirectRows = ChatChannelDAO.repairDirectChatChannelAnomalies();
                        Set<String> migratedPublicRoomIds = ChatChannelDAO.repairLegacyPublicChannelChats();
                        if (repairedDirectRows > 0 || !migratedPublicRoomIds.isEmpty()) {
                            logger.warn("[startup-repair] repaired directRows={} migratedPublicRoomIds={}",
                                    repairedDirectRows, migratedPublicRoomIds.size());
                            // Only migrated public rooms are synced with the server; repaired
                            // direct rows stay local.
                            if (!migratedPublicRoomIds.isEmpty()) {
                                ChatChannelUtils.syncChangedChannels(migratedPublicRoomIds);
                            }
                            // Refreshing the list and unread count happens on the FX thread and is
                            // skipped if the list controller is not present.
                            Platform.runLater(() -> {
                                try {
                                    if (!current.getAsBoolean()) {
                                        return;
                                    }
                                    ChatRoomListController listController =
                                            (ChatRoomListController) BelieveManager.getChatManager().getChatList();
                                    if (listController != null) {
                                        listController.refreshListViews();
                                        listController.setLocUnreadCount();
                                    }
                                } catch (Exception refreshEx) {
                                    logger.warn("[startup-repair] refresh chat list failed", refreshEx);
                                }
                            });
                        }
                    } catch (Exception ex) {
                        logger.error("[startup-repair] repair direct chat anomalies failed", ex);
                    }
                }, "repair-direct-chat-channel-anomalies");
                repairChatChannelThread.setDaemon(true);
                repairChatChannelThread.start();

                MessageFormatMigrationService.startAsyncMigrationAfterMainWindow();

                // The returned listener is kept for the ping sent after offline sync starts.
                MainXMPPListener mainXMPPListener = controller.setConnection(BelieveManager.getConnection());
                logger.info("[LOGIN_FLOW] stage=switch_main.setConnection.done");

                //讀取歷史訊息
                final LoadingDialog lightDialog;
                // The history loading dialog uses the same light or dark choice as the login
                // dialog.
                if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
                    lightDialog = new LoadingDialog(
                            mainStage,
                            LoadingDialog.Theme.LIGHT, BelieveManager.getI18nUtil().get("main.lightDialog.history"),72.0,false);
                } else {
                    lightDialog = new LoadingDialog(
                            mainStage,
                            LoadingDialog.Theme.DARK, BelieveManager.getI18nUtil().get("main.lightDialog.history"),72.0,false);
                }

                lightDialog.show();
                lightDialog.setMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history"));
                lightDialog.setDetailMessage(BelieveManager.getI18nUtil().get("main.lightDialog.history.detail"));

                //最後init結束後callback
                controller.setInitLoad(() -> {
                    // Runs when the main controller finishes its initial load; the slower work
                    // moves to a daemon thread.
                    if (!current.getAsBoolean()) {
                        return;
                    }
                    logger.info("[LOGIN_FLOW] stage=switch_main.setInitLoad.callback.start");
                    Thread postMainThread = new Thread(() -> {
                        if (!current.getAsBoolean()) {
                            return;
                        }
                        logger.info("[xmpp]開始處理離線消息 thread={}", Thread.currentThread().getName());
                        //初始化sip
                        try {
                            // 先同步取得目前使用者的 vCard
                            BelieveAPI.refreshCurrentUserVCardSync("login-before-sip-init");
                            // The vCard is fetched synchronously before SIP setup, and the
                            // freshness check is repeated afterwards.
                            if (!current.getAsBoolean()) {
                                return;
                            }
                            // When automatic SIP enabling does not apply, SIP is initialized
                            // directly; failures are logged and offline sync still proceeds.
                            boolean autoEnabledSip =
                                    BelieveManager.enableSipFeatureForCurrentUserIfEligible("login", true);

                            if (!autoEnabledSip) {
                                BelieveManager.initSipForCurrentUser();
                            }
                        } catch (Exception sipEx) {
                            logger.error("[LoginController][initSip] failed", sipEx);
                        }

                        if (!current.getAsBoolean()) {
                            return;
                        }
                        // A ping is sent before offline history loads; loadHistoryMsg receives the
                        // dialog, the controller, 30 and false.
                        mainXMPPListener.sendPing();
                        ChatOffline.loadHistoryMsg(lightDialog, controller, 30, false);
                    }, "post-contacts-offline-sync");
                    postMainThread.setDaemon(true);
                    postMainThread.start();
                });

                //PostLogin
                logger.info("[LOGIN_FLOW] stage=switch_main.before_afterlogin");
                if (!current.getAsBoolean()) {
                    return;
                }
                // Post-login work runs only after every main-window step above has completed.
                loginCommunication.getInstance().afterlogin(false);
                logger.info("[LOGIN_FLOW] stage=switch_main.after_afterlogin");

                logger.info("[LOGIN_FLOW] stage=switch_main.done");
                if (onSuccess != null) {
                    onSuccess.run();
                }

            } catch (Exception e) {
                // Any exception during the switch reports failure; the login stage may already be
                // closed at this point.
                logger.error("[LOGIN_FLOW] stage=switch_main.failed", e);
                if (onFailure != null) {
                    onFailure.run();
                }
            }
        });
    }

    /**
     * Checks the session's global stage first, then every open window for a showing stage titled
     * with the app name, always excluding the login stage.
     */
    private Stage findExistingMainStage() {
        Stage loginStage = getLoginStageOrNull();
        Stage stageGlobal = BelieveManager.getSessionManager().getStageGlobal();
        if (isUsableExistingMainStage(stageGlobal, loginStage)) {
            return stageGlobal;
        }

        String appTitle = BelieveManager.getI18nUtil().get("app.name");
        for (Window window : Window.getWindows()) {
            if (window instanceof Stage stage) {
                if (isUsableExistingMainStage(stage, loginStage) && appTitle.equals(stage.getTitle())) {
                    return stage;
                }
            }
        }
        return null;
    }

    /**
     * Usable means non-null, not the login stage, showing, and holding a scene with a root.
     */
    private boolean isUsableExistingMainStage(Stage candidate, Stage loginStage) {
        return candidate != null
                && candidate != loginStage
                && candidate.isShowing()
                && candidate.getScene() != null
                && candidate.getScene().getRoot() != null;
    }

    /**
     * Returns null when the button is not yet in a scene or its window is not a Stage.
     */
    private Stage getLoginStageOrNull() {
        if (loginButton == null || loginButton.getScene() == null) {
            return null;
        }
        Window window = loginButton.getScene().getWindow();
        return window instanceof Stage stage ? stage : null;
    }

    /**
     * Deiconifies before show, toFront and requestFocus so a minimized window is actually brought
     * up.
     */
    private void focusStage(Stage stage) {
        stage.setIconified(false);
        stage.show();
        stage.toFront();
        stage.requestFocus();
    }

    private void closeLoginStageIfPresent() {
        Stage loginStage = getLoginStageOrNull();
        if (loginStage != null) {
            loginStage.close();
        }
        // Cleared even when no login stage was found, so the session never keeps a closed stage.
        BelieveManager.getSessionManager().setStageLogin(null);
    }

    /**
     * 切換至亮色模式。
     */
    @FXML
    private void setLightMode() {
        // Choosing a theme by hand also turns off following the system, in the session and in
        // config.
        rootPane.getStyleClass().remove("dark-mode");
        installLogo(LIGHT_LOGO_RESOURCE, 193, 39);


        // setAll replaces all style classes, dropping the dark icon class.
        userIcon.getStyleClass().setAll("icon-svg-base", "icon-svg-light");
        passwordIcon.getStyleClass().setAll("icon-svg-base", "icon-svg-light");
        passwordIcon.getStyleClass().setAll("icon-svg-base", "icon-svg-light");
        usernameBox.getStyleClass().remove("dark-mode-input-group");
        passwordBox.getStyleClass().remove("dark-mode-input-group");

        BelieveManager.getSessionManager().setStyleMode("light");

        BelieveManager.getSessionManager().setStyleModeFollowSystem(false);

        // 更新自訂 TitleBar 主題
        titleBar.applyTheme("light");

        // Config write failures are logged and do not undo the applied theme.
        try {
            BelieveConfig.put("styleMode","light");
            BelieveConfig.put("isStyleModeFollowSystem",false);

        } catch (Exception e){
            logger.error("AppSettings setLightMode() fail: {}",e);
        }
    }

    /**
     * 切換至暗色模式。
     */
    @FXML
    private void setDarkMode() {
        // Checked so repeated calls keep a single "dark-mode" class on the root.
        if (!rootPane.getStyleClass().contains("dark-mode")) {
            rootPane.getStyleClass().add("dark-mode");
        }
        installLogo(DARK_LOGO_RESOURCE, 193, 39);

        // setAll replaces the light icon class with the dark one.
        userIcon.getStyleClass().setAll("icon-svg-base", "icon-svg-dark");
        passwordIcon.getStyleClass().setAll("icon-svg-base", "icon-svg-dark");
        usernameBox.getStyleClass().add("dark-mode-input-group");
        passwordBox.getStyleClass().add("dark-mode-input-group");

        BelieveManager.getSessionManager().setStyleMode("dark");

        BelieveManager.getSessionManager().setStyleModeFollowSystem(false);

        // 更新自訂 TitleBar 主題
        titleBar.applyTheme("dark");

        try {
            BelieveConfig.put("styleMode","dark");
            BelieveConfig.put("isStyleModeFollowSystem",false);

        } catch (Exception e){
            logger.error("AppSettings setLightMode() fail: {}",e);
        }
    }

    /**
     * Replaces the logo container's content; nothing happens if the container was not injected.
     */
    private void installLogo(String resourcePath, double width, double height) {
        if (logoImageView != null) {
            logoImageView.getChildren().setAll(VectorSvgLogo.create(resourcePath, width, height));
        }
    }

    //開關密碼可見
    @FXML
    private void togglePasswordVisibility() {
        // The text is copied from the field being hidden into the one being shown, so both hold
        // the same value after every toggle.
        isPasswordVisible = !isPasswordVisible;

        if (isPasswordVisible) {
            // Show as text
            passAuthVisibleField.setText(passAuthField.getText());
            passAuthVisibleField.setVisible(true);
            // Visible and managed change together so only one password field occupies layout
            // space.
            passAuthVisibleField.setManaged(true);

            passAuthField.setVisible(false);
            passAuthField.setManaged(false);

            eyeIcon.setContent(EYE_OFF_ICON_PATH);
            eyeIcon.getStyleClass().add("icon-eye-active");
        } else {
            // Show as hidden
            passAuthField.setText(passAuthVisibleField.getText());
            passAuthField.setVisible(true);
            passAuthField.setManaged(true);

            passAuthVisibleField.setVisible(false);
            passAuthVisibleField.setManaged(false);

            eyeIcon.setContent(EYE_ICON_PATH);
            eyeIcon.getStyleClass().remove("icon-eye-active");
        }
    }

    /**
     * 限制文字輸入長度。
     */
    public void addTextLimiter(final TextField tf, final int maxLength) {
        // Truncating calls setText inside the listener, which fires it once more with length equal
        // to the limit, so it stops there. For example a 35-character paste keeps the first 30 and
        // shows a prompt with the limit 30.
        tf.textProperty().addListener((ov, oldValue, newValue) -> {
            if (tf.getText().length() > maxLength) {
                String s = tf.getText().substring(0, maxLength);
                tf.setText(s);
                com.zentaria.f914.util.PromptBox.showNotification(
                        com.zentaria.f914.Main.getStage(),
                        BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                        BelieveManager.getI18nUtil().get("usernameLongS")+maxLength+ BelieveManager.getI18nUtil().get("usernameLongE"),
                        true, 300, 100);
            }
        });
    }

    /**
     * 顯示語言選擇對話框。
     */
    @FXML
    private void showLanguageSelectionDialog() {
        // showSelectionDialog blocks until closed; afterwards server labels are rebuilt because
        // they are localized, and the index is clamped to the new count.
        String[] stringArray = resolveLanguageDisplayArray();
        showSelectionDialog("language", BelieveManager.getI18nUtil().get("selectLanguage"), stringArray, currentLanguage);
        serverArray = resolveServerArray();
        curServerIndex = sanitizeServerIndex(curServerIndex);
        currentServer = serverArray[curServerIndex];
        serverLabel.setText(currentServer);
        BelieveManager.getSessionManager().setCurrentServer(currentServer);
    }

    /**
     * Splits on commas with surrounding whitespace and accepts the result only when it has exactly
     * 8 entries. Any other count, blank text or an error returns a clone of the defaults, so
     * callers cannot alter the constant.
     */
    private String[] resolveLanguageDisplayArray() {
        try {
            String raw = BelieveManager.getI18nUtil().get("languageArr");
            if (raw == null || raw.isBlank()) {
                return DEFAULT_LANGUAGE_DISPLAY_ARRAY.clone();
            }
            String[] parsed = raw.split("\\s*,\\s*");
            if (parsed.length == DEFAULT_LANGUAGE_DISPLAY_ARRAY.length) {
                return parsed;
            }
            logger.warn("[LoginLanguage] languageArr size mismatch, expect={}, actual={}, raw={}",
                    DEFAULT_LANGUAGE_DISPLAY_ARRAY.length, parsed.length, raw);
        } catch (Exception e) {
            logger.warn("[LoginLanguage] resolveLanguageDisplayArray failed, fallback to defaults", e);
        }
        return DEFAULT_LANGUAGE_DISPLAY_ARRAY.clone();
    }

    /**
     * 顯示伺服器選擇對話框。
     */
    @FXML
    private void showServerSelectionDialog() {
        // Rebuilt right before showing so the dialog lists the current environment options.
        serverArray = resolveServerArray();

        showSelectionDialog("server", BelieveManager.getI18nUtil().get("selectServer"), serverArray, currentServer);
    }


    /**
     * 開啟使用者協議。
     */
    @FXML
    private void openUserAgreement() {
        // The current API language is appended as "lang"; opening the page records the flag that
        // toggleAgree requires.
        String url = ConfigSetJni.getUserProtocolUrl() + "?lang=" + BelieveManager.getSessionManager().getCurApiLanguage();
        BrowserUtils.openInAppWebViewDirect(url, BelieveManager.getI18nUtil().get("user.protocol"));
        // 更新config檔，使用者需要點擊過兩項隱私聲明
        BelieveConfig.put("ClickUserAgreement", true);

    }

    /**
     * 開啟隱私政策。
     */
    @FXML
    private void openPrivacyPolicy() {
        // Sets the second flag needed for consent, just as the user agreement does.
        String url = ConfigSetJni.getPrivacyPolicyUrl() + "?lang=" + BelieveManager.getSessionManager().getCurApiLanguage();
        BrowserUtils.openInAppWebViewDirect(url, BelieveManager.getI18nUtil().get("privacy.policy"));
        // 更新config檔，使用者需要點擊過兩項隱私聲明
        BelieveConfig.put("ClickPrivacyPolicy", true);
    }

    /**
     * 顯示通用選擇對話框（左右按鈕 + 勾選清單）
     */
    @SuppressWarnings("unchecked")
    private void showSelectionDialog(String flag, String header, String[] arr, String current) {
        // 建立自定義對話框
        Dialog<String> dialog = new Dialog<>();
        // 載入 login.css 讓主題變數與自訂元件樣式生效
        try {
            // Loaded into the dialog's own pane, since a dialog has its own scene and does not
            // inherit the login stylesheets.
            String css = getClass().getResource("/login/Login.css").toExternalForm();
            dialog.getDialogPane().getStylesheets().add(css);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
        // 套用與主畫面一致的主題樣式
        if (rootPane.getStyleClass().contains("dark-mode")) {
            // The dark class is copied from the login root so the dialog matches the current
            // theme.
            dialog.getDialogPane().getStyleClass().add("dark-mode");
        }

        boolean isLanguageDialog = "language".equals(flag);
        boolean isServerDialog = "server".equals(flag);
        // The dialog gets the same language font handling as the login view.
        String langCode = resolveCurrentLanguageCode();
        String fontStack = getLoginFontStackForLanguage(langCode);
        applyMacLoginFontStyleClass(dialog.getDialogPane(), langCode);
        dialog.getDialogPane().setStyle(mergeFontStyle(dialog.getDialogPane().getStyle(), fontStack));
        applyFontFamilyToTextNodes(dialog.getDialogPane(), fontStack);

        dialog.initStyle(StageStyle.UNDECORATED);
        dialog.setHeaderText(header);
        dialog.setGraphic(null);


        // Button labels are localized; OK_DONE and CANCEL_CLOSE set the buttons' roles in the
        // dialog.
        ButtonType okButtonType = new ButtonType(BelieveManager.getI18nUtil().get("okButtonType"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButton = new ButtonType(BelieveManager.getI18nUtil().get("cancelButton"), ButtonBar.ButtonData.CANCEL_CLOSE);

        dialog.getDialogPane().getButtonTypes().addAll(cancelButton, okButtonType);

        // 按鈕排列：取消在左、確定在右
        ButtonBar buttonBar = (ButtonBar) dialog.getDialogPane().lookup(".button-bar");
        if (buttonBar != null) {
            buttonBar.setButtonOrder("L_HE+U+FBIX_NCYOA_R");
        }
        Button okBtn = (Button) dialog.getDialogPane().lookupButton(okButtonType);
        Button cancelBtn = (Button) dialog.getDialogPane().lookupButton(cancelButton);

        // 停用統一尺寸
        ButtonBar.setButtonUniformSize(okBtn, false);
        // Uniform sizing is disabled so the fixed widths set in the next runLater take effect.
        ButtonBar.setButtonUniformSize(cancelBtn, false);

        // 以 min/pref/max 固定寬度
        //確定
        //Login.css對style有影響，修改style在login.css上
        Platform.runLater(() -> {
            okBtn.setMinWidth(160);
            okBtn.setPrefWidth(160);
            okBtn.setMaxWidth(160);

            //取消
            cancelBtn.setMinWidth(100);
            cancelBtn.setPrefWidth(100);
            cancelBtn.setMaxWidth(100);

            // 強制刷新版型
            okBtn.requestLayout();
            cancelBtn.requestLayout();
        });

        // 內容：ListView
        ListView<String> listView = new ListView<>();
        // For the server dialog, rows are the labels from serverArray, in the same order as
        // serverOptions.
        listView.setItems(FXCollections.observableArrayList(arr));
        if (isServerDialog) {
            // Registered so refreshes during the dialog update this list; cleared on hide only if
            // no newer list has replaced it.
            activeServerListView = listView;
            dialog.setOnHidden(evt -> {
                if (activeServerListView == listView) {
                    activeServerListView = null;
                }
            });
        }
        // Selected by value; if current is not among the items nothing is selected.
        listView.getSelectionModel().select(current);
        // Each cell shows a label, a flexible spacer and a checkmark; the checkmark's visibility
        // is bound to the cell's selected state.
        listView.setCellFactory(lv -> new ListCell<>() {
            private final HBox hbox = new HBox(10);
            private final Label label = new Label();

            // 創建勾勾圖標
            private final SVGPath checkmark = new SVGPath();
            private final StackPane checkmarkContainer = new StackPane(checkmark);
            { // 在實例初始化塊中設置常量屬性
                // 設置勾勾路徑
                checkmark.setContent("M9 16.17L4.83 12l-1.42 1.41L9 19 21 7l-1.41-1.41z");

                // 設置容器和圖標的樣式
                checkmarkContainer.getStyleClass().add("checkmark-container");
                checkmark.getStyleClass().add("checkmark-icon");

            }
            private final Region spacer = new Region(); // 彈性空間元件

            {
                HBox.setHgrow(spacer, Priority.ALWAYS); // 讓 spacer 填滿多餘空間
                // 設定圖標容器大小
                checkmarkContainer.setPrefSize(20, 20);
                // 將 checkmark 加入 hbox
                hbox.getChildren().addAll(label, spacer, checkmarkContainer);
                hbox.setAlignment(Pos.CENTER_LEFT);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);

                // 只使用勾勾顯示/隱藏表示選取狀態
                checkmark.visibleProperty().bind(selectedProperty());
            }

            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (!empty && item != null) {
                    label.setText(item);
                    if (isLanguageDialog) {
                        // In the language dialog each row uses its own language's font, taken from
                        // the row index through the fixed index-to-code mapping.
                        String itemLangCode = resolveLanguageCodeByIndex(getIndex());
                        String itemFontStack = FontManager.getFontStackForLanguage(itemLangCode);
                        label.setStyle(mergeFontStyle(label.getStyle(), itemFontStack));
                    }
                    setGraphic(hbox);
                } else {
                    setGraphic(null);
                }
            }
        });

        // Refreshing on selection change redraws cells so checkmarks follow the new selection.
        listView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
            listView.refresh();
        });


        dialog.getDialogPane().setContent(listView);
        // Applied again now that the list is in place, so its text nodes get the font too.
        applyFontFamilyToTextNodes(dialog.getDialogPane(), fontStack);

        // 依對話框類型調整大小
        if (flag.equals("server")) {
            // Server dialog is 320 by 350 and language dialog 320 by 450; other flags keep their
            // default size.
            dialog.getDialogPane().setPrefSize(320, 350);
        } else {
            if (flag.equals("language")) {
                dialog.getDialogPane().setPrefSize(320, 450);
            }
        }

        // 置中
        Stage ownerStage = (Stage) rootPane.getScene().getWindow();
        dialog.initOwner(ownerStage);
        // Centering waits until after showing so the dialog's real size is known; Y is shifted
        // down 49 pixels.
        dialog.setOnShown(event -> {
            Platform.runLater(() -> {
                Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                double centerX = ownerStage.getX() + (ownerStage.getWidth() - dialogStage.getWidth()) / 2;
                double centerY = ownerStage.getY() + (ownerStage.getHeight() - dialogStage.getHeight()) / 2;
                dialogStage.setX(centerX);
                dialogStage.setY(centerY+49);
            });
        });

        // 結果轉換器
        dialog.setResultConverter(dialogButton -> {
            // Only OK returns the selection; cancel or close yields null, which showAndWait
            // reports as an empty Optional.
            if (dialogButton == okButtonType) {
                return listView.getSelectionModel().getSelectedItem();
            }
            return null;
        });


        // 等待使用者選擇
        Optional<String> result = dialog.showAndWait();

        // 取出選擇結果
        result.ifPresent(selectVal -> {
            // The index, not the label, drives the handler, since labels differ by language.
            int indexSelected = listView.getSelectionModel().getSelectedIndex();
            ListViewSelRtn(flag, selectVal, indexSelected);
        });
    }

    /**
     * Matches DEFAULT_LANGUAGE_DISPLAY_ARRAY order; indexes outside 0 to 7 fall back to the
     * current language code.
     */
    private String resolveLanguageCodeByIndex(int index) {
        return switch (index){
            case 0 -> "tw";
            case 1 -> "cn";
            case 2 -> "en";
            case 3 -> "jp";
            case 4 -> "vn";
            case 5 -> "ta";
            case 6 -> "kn";
            case 7 -> "mx";
            default -> resolveCurrentLanguageCode();
        };
    }


    /**
     * 根據使用者在 ListView 中選擇的項目，執行對應的處理動作。
     *
     * @param flag 選擇的類型（例如 "server" 或 "language"）
     * @param selectVal 使用者選中的字串值
     * @param indexSelected 使用者選中的索引位置
     */
    private void ListViewSelRtn(String flag ,String  selectVal ,int indexSelected) {
        // The flag selects the handler; an unknown flag does nothing.
        switch (flag) {
            case "server" -> {
                // 儲存目前選中的伺服器字串
                currentServer = selectVal;
                BelieveManager.getSessionManager().setCurrentServer(currentServer);

                // 更新登入介面上的 serverLabel 顯示選中的伺服器
                serverLabel.setText(currentServer);

                // 設定伺服器環境
                setServerEnv(indexSelected);

                //寫入config
                BelieveManager.getSessionManager().setCurServerIndex(curServerIndex);
                // setServerEnv already stored the sanitized index in curServerIndex, so this
                // persists the clamped value.
                BelieveConfig.put("curServer", BelieveManager.getSessionManager().getCurServerIndex());

            }
            case "language" -> {
                // 儲存目前選中的語言字串
                currentLanguage = selectVal;

                // setLangEnv switches the locale and persists it, then calls languageChanged to
                // relabel everything.
                setLangEnv(indexSelected, currentLanguage);

            }
            default -> {
            }
        }
    }

    /**
     * 將伺服器的數值設定至ENV
     */
    private void setServerEnv(int indexSelected) {
        // The index is clamped first. The environment comes from the option, or from an
        // index-based fallback when no option exists. The session, developer option, host cache
        // and auth endpoint are then updated in that order.
        final int normalizedIndex = sanitizeServerIndex(indexSelected);
        final LoginServerEnvironmentOptions.ServerOption option = serverOptionAt(normalizedIndex);
        final String env = option == null
                ? LoginServerEnvironmentOptions.serverEnvForIndex(normalizedIndex, isDeveloperModeEnabled())
                : option.serverEnv();

        BelieveManager.getSessionManager().setServerEnv(env);
        BelieveManager.getSessionManager().setCurServerIndex(normalizedIndex);
        syncDeveloperEnvironmentOption(option, normalizedIndex);
        // Cleared so host configuration is resolved again for the new environment.
        BelieveManager.getSessionManager().clearHostConfigCache();

        // A failure to set the auth endpoint is only logged at debug level; the session keeps the
        // new environment.
        try {
            ConfigSetJni.setBelieveAuthWS(env);
        } catch (Exception ex) {
            logger.debug("[LoginServer] set auth base failed env={}", env, ex);
        }

        curServerIndex = normalizedIndex;
    }

    /**
     * The developer setting is written only when it differs, avoiding redundant writes on every
     * selection.
     */
    private void syncDeveloperEnvironmentOption(LoginServerEnvironmentOptions.ServerOption option, int serverIndex) {
        final int environmentType = option == null
                ? LoginServerEnvironmentOptions.environmentTypeForIndex(serverIndex)
                : option.type();
        if (DeveloperOptionsSettings.getServerEnvironmentOption() != environmentType) {
            DeveloperOptionsSettings.setServerEnvironmentOption(environmentType);
        }
    }

    /**
     * Side effect: replaces serverOptions. The localized list is split on plain commas without
     * trimming, and the labels returned parallel the new options.
     */
    private String[] resolveServerArray() {
        String strServers = BelieveManager.getI18nUtil().get("servers");
        String[] baseServers = strServers.split(",");
        serverOptions = LoginServerEnvironmentOptions.resolveServerOptions(
                baseServers,
                isDeveloperModeEnabled(),
                BelieveManager.getI18nUtil().getCurrentLocale());
        String[] labels = new String[serverOptions.size()];
        for (int i = 0; i < serverOptions.size(); i++) {
            labels[i] = serverOptions.get(i).label();
        }
        return labels;
    }

    /**
     * Ensures serverArray is filled before clamping, so the clamp uses the real option count.
     */
    private int sanitizeServerIndex(int index) {
        if (serverArray == null || serverArray.length == 0) {
            serverArray = resolveServerArray();
        }
        return LoginServerEnvironmentOptions.sanitizeServerIndex(index, serverArray.length);
    }

    /**
     * Resolves options on demand when empty; returns null for indexes outside the list.
     */
    private LoginServerEnvironmentOptions.ServerOption serverOptionAt(int index) {
        if (serverOptions == null || serverOptions.isEmpty()) {
            resolveServerArray();
        }
        if (serverOptions == null || index < 0 || index >= serverOptions.size()) {
            return null;
        }
        return serverOptions.get(index);
    }


    private boolean isDeveloperModeEnabled() {
        return DeveloperOptionsSettings.shouldExposeIteOnLogin();
    }

    /**
     * Maps the selected index to a locale and API code. An index outside 0 to 7 changes neither,
     * but home caches are still reset and settings still persisted.
     */
    private void setLangEnv(int indexSelected, String currentLanguage) {
        langLabel.setText(currentLanguage);
        switch (indexSelected) {
            case 0:
                // SLOT 0：繁體中文
                BelieveManager.getI18nUtil().setLocale(Locale.TRADITIONAL_CHINESE);
                BelieveManager.getSessionManager().setCurApiLanguage("tw");

                break;

            case 1:
                // SLOT 1：简体中文
                BelieveManager.getI18nUtil().setLocale(Locale.SIMPLIFIED_CHINESE);
                BelieveManager.getSessionManager().setCurApiLanguage("cn");
                break;

            case 2:
                // SLOT 2：English
                BelieveManager.getI18nUtil().setLocale(Locale.UK);
                BelieveManager.getSessionManager().setCurApiLanguage("en");
                break;
            case 3:
                // SLOT 3：日本語
                BelieveManager.getI18nUtil().setLocale(Locale.JAPAN);
                BelieveManager.getSessionManager().setCurApiLanguage("jp");
                break;
            case 4:
                // SLOT 4：Tiếng Việt
                BelieveManager.getI18nUtil().setLocale(new Locale("vi", "VN"));
                BelieveManager.getSessionManager().setCurApiLanguage("vn");
                break;
            case 5:
                // SLOT 5：தமிழ் (Tamil)
                BelieveManager.getI18nUtil().setLocale(new Locale("ta", "IN"));
                BelieveManager.getSessionManager().setCurApiLanguage("ta");
                break;
            case 6:
                // SLOT 6：ಕನ್ನಡ (Kannada)
                BelieveManager.getI18nUtil().setLocale(new Locale("kn", "IN"));
                BelieveManager.getSessionManager().setCurApiLanguage("kn");
                break;

            case 7:
                // SLOT 7：Español（西班牙語），語言碼 "es"，地區碼 "MX"
                BelieveManager.getI18nUtil().setLocale(new Locale("es", "MX"));
                BelieveManager.getSessionManager().setCurApiLanguage("mx");
                break;


        }
        // Home data is language-specific, so all cached home state is dropped and reloaded later
        // in the new language.
        BelieveAPI.resetHomeOaCacheState();
        BelieveManager.getSessionManager().setHomeModule(null);
        BelieveManager.getSessionManager().setHomeBanner(null);
        if (BelieveManager.getSessionManager().getHomeFunction() != null) {
            BelieveManager.getSessionManager().getHomeFunction().clear();
        }
        // Picking a language by hand stops following the system locale.
        BelieveManager.getSessionManager().setLangFollowSystem(false);


        try {
            BelieveConfig.put("language",BelieveManager.getSessionManager().getCurApiLanguage());
            BelieveConfig.put("isLangFollowSystem",false);

        } catch (Exception e){
            logger.error("AppSettings languageChanged fail: {}",e);
        }
        // Relabels the whole view and rebuilds server labels for the new locale.
        languageChanged();

    }

    /**
     * 顯示用於掃描登入的 QR Code 對話框。
     */
    @FXML
    private void showQRCodeDialog() {
        // Same consent gate as password login, with the same prompt sizes per language.
        agreed=BelieveConfig.get("agreed", boolean.class) == null ? false : BelieveConfig.get("agreed", boolean.class);

        if (!agreed){
            int iWidth=400;
            int iHeight=100;

            if(BelieveManager.getSessionManager().getCurApiLanguage().equals("tw") ||
                    BelieveManager.getSessionManager().getCurApiLanguage().equals("cn")
            ){
                iWidth=320;
                iHeight=80;

            }else if(BelieveManager.getSessionManager().getCurApiLanguage().equals("ta") ){
                iWidth=400;
                iHeight=130;

            }else if(BelieveManager.getSessionManager().getCurApiLanguage().equals("kn") ){
                iWidth=400;
                iHeight=110;
            }

            com.zentaria.f914.util.PromptBox.showNotification(
                    com.zentaria.f914.Main.getStage(),
                    BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                    BelieveManager.getI18nUtil().get("agreement"),
                    true, iWidth, iHeight);
            return;
        }

        //QR login 版本
        Dialog<Void> dialog = new Dialog<>();
        // The dialog pane has its own scene, so the login stylesheet is added to it explicitly.
        try {
            String css = getClass().getResource("/login/Login.css").toExternalForm();
            dialog.getDialogPane().getStylesheets().add(css);
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
        String langCode = resolveCurrentLanguageCode();
        String fontStack = getLoginFontStackForLanguage(langCode);
        applyMacLoginFontStyleClass(dialog.getDialogPane(), langCode);
        dialog.getDialogPane().setStyle(mergeFontStyle(dialog.getDialogPane().getStyle(), fontStack));
        applyFontFamilyToTextNodes(dialog.getDialogPane(), fontStack);
        // Transparent style, combined with the clip installed after showing, gives the dialog
        // rounded corners.
        dialog.initStyle(StageStyle.TRANSPARENT);
        dialog.setHeaderText(BelieveManager.getI18nUtil().get("scanDesc"));
        dialog.setGraphic(null);
        dialog.getDialogPane().getStyleClass().add("qr-login-dialog-pane");

        ButtonType backButtonType = new ButtonType(
                BelieveManager.getI18nUtil().get("backButtonType"),
                ButtonBar.ButtonData.CANCEL_CLOSE
        );
        dialog.getDialogPane().getButtonTypes().add(backButtonType);

        // The 280-pixel QR image sits inside a fixed 296-pixel card, leaving an 8-pixel margin on
        // each side.
        ImageView qrCodeView = new ImageView();
        qrCodeView.setFitHeight(280);
        qrCodeView.setFitWidth(280);

        Label instructionLabel = new Label(BelieveManager.getI18nUtil().get("scanLable"));
        instructionLabel.getStyleClass().add("qr-instruction-label");

        StackPane qrCodeCard = new StackPane(qrCodeView);
        qrCodeCard.getStyleClass().add("qr-code-card");
        qrCodeCard.setMinSize(296, 296);
        qrCodeCard.setPrefSize(296, 296);
        qrCodeCard.setMaxSize(296, 296);

        VBox content = new VBox(14, qrCodeCard, instructionLabel);
        content.getStyleClass().add("qr-login-content");
        content.setAlignment(Pos.CENTER);

        dialog.getDialogPane().setContent(content);
        dialog.getDialogPane().setPrefSize(360, 430);
        if (rootPane.getStyleClass().contains("dark-mode")) {
            dialog.getDialogPane().getStyleClass().add("dark-mode");
        }

        Stage ownerStage = (Stage) rootPane.getScene().getWindow();
        dialog.initOwner(ownerStage);

        // QRCodeLogin reports an environment switch, a cross-region rescan and success through the
        // callbacks set below.
        QRCodeLogin qrCodeLogin = new QRCodeLogin(qrCodeView);
        // The scanner waits while the FX thread applies the environment, so the login that follows
        // targets the right server.
        qrCodeLogin.setOnLoginEnvironmentResolved(this::applyQrLoginEnvironmentAndWait);
        qrCodeLogin.setOnCrossRegionRescanRequired(() -> showCrossRegionRescanPrompt(qrCodeCard));

        // Scanning starts only after the dialog is shown and positioned, so the QR image view is
        // on screen.
        dialog.setOnShown(event -> {
            Platform.runLater(() -> {
                Stage dialogStage = (Stage) dialog.getDialogPane().getScene().getWindow();
                Scene scene = dialog.getDialogPane().getScene();
                if (scene != null) {
                    scene.setFill(Color.TRANSPARENT);
                }
                installQrLoginDialogShape(dialog.getDialogPane());
                double centerX = ownerStage.getX() + (ownerStage.getWidth() - dialogStage.getWidth()) / 2;
                double centerY = ownerStage.getY() + (ownerStage.getHeight() - dialogStage.getHeight()) / 2;
                dialogStage.setX(centerX);
                dialogStage.setY(centerY + 39);
                // 對話框顯示後才開始掃描
                qrCodeLogin.startScanning(qrCodeView, instructionLabel);
            });
        });

        // On success the dialog closes and the normal login runs with the username and pass code
        // the QR flow stored in the session.
        qrCodeLogin.setOnLoginSuccess(() -> {
            dialog.close();
            logining(
                BelieveManager.getSessionManager().getUsername(),
                BelieveManager.getSessionManager().getPassCode()
            );
        });

        // Closing the dialog cancels scanning.
        dialog.setOnCloseRequest(event -> qrCodeLogin.cancel());
        dialog.showAndWait();
    }

    /**
     * Safe from any thread. The notice is owned by the QR dialog's stage when available, otherwise
     * by the main stage.
     */
    private void showCrossRegionRescanPrompt(StackPane qrCodeCard) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showCrossRegionRescanPrompt(qrCodeCard));
            return;
        }
        Window qrWindow = qrCodeCard.getScene() == null ? null : qrCodeCard.getScene().getWindow();
        Stage notificationOwner = qrWindow instanceof Stage stage
                ? stage : Main.getStage();
        PromptBox.showNotification(
                notificationOwner,
                BelieveManager.getI18nUtil().get("qrLogin.regionChanged.title"),
                BelieveManager.getI18nUtil().get("qrLogin.regionChanged.message"),
                true,
                460,
                120);
        playQrRescanHighlight(qrCodeCard);
    }

    /**
     * Toggles the pseudo-class on at 0, 600 and 1200 ms and off at 300, 900 and 1800 ms, so the
     * card ends unhighlighted.
     */
    private void playQrRescanHighlight(StackPane qrCodeCard) {
        PseudoClass highlight = PseudoClass.getPseudoClass("qr-rescan-highlight");
        Timeline timeline = new Timeline(
                new KeyFrame(Duration.ZERO, event -> qrCodeCard.pseudoClassStateChanged(highlight, true)),
                new KeyFrame(Duration.millis(300), event -> qrCodeCard.pseudoClassStateChanged(highlight, false)),
                new KeyFrame(Duration.millis(600), event -> qrCodeCard.pseudoClassStateChanged(highlight, true)),
                new KeyFrame(Duration.millis(900), event -> qrCodeCard.pseudoClassStateChanged(highlight, false)),
                new KeyFrame(Duration.millis(1200), event -> qrCodeCard.pseudoClassStateChanged(highlight, true)),
                new KeyFrame(Duration.millis(1800), event -> qrCodeCard.pseudoClassStateChanged(highlight, false)));
        timeline.play();
    }

    /**
     * Returns false on a 3-second timeout or interruption even though the FX thread may still
     * apply the switch afterwards.
     */
    private boolean applyQrLoginEnvironmentAndWait(String environmentId) {
        if (Platform.isFxApplicationThread()) {
            return applyQrLoginEnvironment(environmentId);
        }
        AtomicBoolean applied = new AtomicBoolean(false);
        CountDownLatch latch = new CountDownLatch(1);
        Platform.runLater(() -> {
            try {
                applied.set(applyQrLoginEnvironment(environmentId));
            } finally {
                latch.countDown();
            }
        });
        try {
            if (!latch.await(3, TimeUnit.SECONDS)) {
                logger.warn("[LoginServer] QR environment switch timeout environmentId={}", environmentId);
                return false;
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            logger.warn("[LoginServer] QR environment switch interrupted environmentId={}", environmentId);
            return false;
        }
        return applied.get();
    }

    /**
     * Matches the environment id only, since an empty server env skips the second search pass; an
     * unknown id changes nothing and returns false.
     */
    private boolean applyQrLoginEnvironment(String environmentId) {
        serverArray = resolveServerArray();
        int selectedIndex = findServerOptionIndex(environmentId, "");
        if (selectedIndex < 0) {
            logger.warn("[LoginServer] QR environment not found environmentId={}", environmentId);
            return false;
        }
        curServerIndex = selectedIndex;
        currentServer = serverArray[selectedIndex];
        BelieveManager.getSessionManager().setCurrentServer(currentServer);
        setServerEnv(selectedIndex);
        // Persists the sanitized session index, then updates the label and any open server list.
        BelieveConfig.put("curServer", BelieveManager.getSessionManager().getCurServerIndex());
        if (serverLabel != null) {
            serverLabel.setText(currentServer);
        }
        if (activeServerListView != null) {
            activeServerListView.setItems(FXCollections.observableArrayList(serverArray));
            activeServerListView.getSelectionModel().select(selectedIndex);
            activeServerListView.refresh();
        }
        logger.info("[LoginServer] QR environment applied environmentId={} selectedIndex={} label={} env={}",
                environmentId, selectedIndex, currentServer, BelieveManager.getSessionManager().getServerEnv());
        return true;
    }

    /**
     * Clip bound to the dialog pane's size so its rounded corners follow the actual layout.
     */
    private void installQrLoginDialogShape(Region rootRegion) {
        Rectangle clip = new Rectangle();
        clip.setArcWidth(QR_DIALOG_CORNER_RADIUS * 2);
        clip.setArcHeight(QR_DIALOG_CORNER_RADIUS * 2);
        clip.setSmooth(true);
        clip.widthProperty().bind(rootRegion.widthProperty());
        clip.heightProperty().bind(rootRegion.heightProperty());
        rootRegion.setClip(clip);
    }

    /**
     * 使用動畫顯示通知訊息。
     */
    private void showNotification(String message) {
        // A running sequence is stopped so a new message restarts cleanly: 300 ms fade in, 3 s
        // hold, 500 ms fade out.
        if (notificationAnimation != null) {
            notificationAnimation.stop();
        }
        notificationLabel.setText(message);
        notificationLabel.setVisible(true);
        notificationLabel.setManaged(true);
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), notificationLabel);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        PauseTransition pause = new PauseTransition(Duration.seconds(3));
        FadeTransition fadeOut = new FadeTransition(Duration.millis(500), notificationLabel);
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        // After fading out the label is hidden and unmanaged so it takes no layout space.
        fadeOut.setOnFinished(e -> {
            notificationLabel.setVisible(false);
            notificationLabel.setManaged(false);
        });
        notificationAnimation = new SequentialTransition(fadeIn, pause, fadeOut);
        notificationAnimation.play();
    }

    /**
     * 為欄位聚焦變化新增監聽器，建立動畫效果。
     */
    private void addFocusListener(TextField textField, HBox parentContainer) {
        // Adds "focused" on focus gain and removes it on loss, so the class is present only while
        // the field has focus.
        textField.focusedProperty().addListener((obs, wasFocused, isNowFocused) -> {
            if (isNowFocused) {
                parentContainer.getStyleClass().add("focused");
            } else {
                parentContainer.getStyleClass().remove("focused");
            }
        });
    }

    /**
     * Only a primary-button click iconifies the stage.
     */
    private void makeMinimizable(Stage stage, Node byNode) {
        byNode.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                stage.setIconified(true);
            }
        });
    }

    /**
     * Only a primary-button click exits, ending the JavaFX platform and then the JVM.
     */
    private void makeClosable(Stage stage, Node byNode) {
        byNode.setOnMouseClicked(mouseEvent -> {
            if (mouseEvent.getButton() == MouseButton.PRIMARY) {
                Platform.exit();
                System.exit(0);
            }
        });


    }

}
