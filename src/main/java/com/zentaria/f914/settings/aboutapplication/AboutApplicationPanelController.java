/*
 * Builds the About page of the settings area: it fills labels and rows with localized text and
 * wires each row to open a sub-panel, run an update check or open the download page in a browser.
 * The rows follow the theme bus only while the page is in a scene. A flag keeps activation and
 * scene attachment from adding the listener twice. Sub-panels receive this controller, so their
 * back button can call showCenterContent, which puts back the title bar and center saved during
 * initialize. Seven clicks on the app icon turn developer mode on.
 */
package com.zentaria.f914.settings.aboutapplication;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.settings.SettingsNavigationHelper;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.DeveloperOptionsSettings;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.UpdateCheckAction;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.version.BuildVersion;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.StackPane;
import javafx.scene.shape.Rectangle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AboutApplicationPanel的控制器
 */
public class AboutApplicationPanelController implements Initializable, SettingsPanelLifecycle {

    private static final Logger logger = LoggerFactory.getLogger(AboutApplicationPanelController.class);
    /**
     * Number of icon clicks that turns developer mode on; the click count notices appear only once
     * two or fewer clicks remain.
     */
    private static final int DEVELOPER_OPTIONS_TAP_THRESHOLD = 7;

    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;

    @FXML private ImageView appIcon;
    @FXML private Label versonLabel;
    @FXML private Label copyrightLabel;

    @FXML private RoundedRow rowVersion;
    @FXML private RoundedRow rowVersionHistory;
    @FXML private RoundedRow rowCheckUpdateVersion;
    @FXML private RoundedRow rowUserAgreement;
    @FXML private RoundedRow rowPrivacyPolicy;
    @FXML private RoundedRow rowScanDownload;
    /**
     * Original center and top of rootPane, saved in initialize so showCenterContent can put them
     * back.
     */
    private Node centerContent;
    private StackPane titleBar;
    /**
     * Rows that follow theme changes; rowVersion is not in the list, so it never receives a theme
     * pass.
     */
    private List<RoundedRow> allRows = new ArrayList<>();
    /**
     * Counts icon clicks toward the threshold and resets only when the threshold is reached, so
     * clicks add up with no time limit.
     */
    private int developerOptionsTapCount = 0;
    /**
     * Held in a final field so the very same listener instance is added to and removed from the
     * bus.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyRowsTheme;
    /**
     * True while themeListener is on the bus; it prevents a second add and a remove when the
     * listener is absent.
     */
    private boolean themeListenerRegistered;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // 設置返回按鈕初始狀態
        navigateBackButton.setVisible(false);

        // 加载图片
        Image bigArrowImage = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));

        // 設置標題
        titleLabel.setText(BelieveManager.getI18nUtil().get("about.app"));
        //设置应用标题和版本
        versonLabel.setText(BelieveManager.getI18nUtil().get("app.name") + " " + BuildVersion.VERSION);
        //设置版权
        copyrightLabel.setText("Copyright © " + LocalDate.now().getYear() + " " + BelieveManager.getI18nUtil().get("main.copyRight"));
        
        // 收集所有row以便主題更新
        allRows = new ArrayList<>(Arrays.asList(rowVersionHistory, rowCheckUpdateVersion, rowUserAgreement, rowPrivacyPolicy, rowScanDownload));
        
        // 加载图标
        Image image = new Image(getClass().getResourceAsStream("/images/believe-87x87.png"));
        appIcon.setImage(image);
        // Rounds the icon corners with an 18-pixel arc; the clip starts at the fit size, and the
        // listener below resizes it to the actual layout bounds whenever they change.
        Rectangle iconClip = new Rectangle(appIcon.getFitWidth(), appIcon.getFitHeight());
        iconClip.setArcWidth(18);
        iconClip.setArcHeight(18);
        appIcon.setClip(iconClip);
        appIcon.layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
            iconClip.setWidth(newBounds.getWidth());
            iconClip.setHeight(newBounds.getHeight());
        });
        // Makes the icon a click target for the developer-options gesture; does nothing if the
        // icon was not injected.
        installDeveloperOptionsUnlockGesture();

        // 版本信息区
        rowVersion.setLeftText(BelieveManager.getI18nUtil().get("version"));
        rowVersion.setRowStyle("rounded-top");
        rowVersion.setOnRightClick(this::showAppearancePanel);
        // The version row is configured but hidden and taken out of layout, so the history row
        // carries the rounded-top corners instead.
        rowVersion.setVisible(false);
        rowVersion.setManaged(false);

        //版本记录
        rowVersionHistory.setLeftText(BelieveManager.getI18nUtil().get("about.version.history"));
        rowVersionHistory.setRowStyle("rounded-top");
        rowVersionHistory.setOnRightClick(this::showVersionHistoryPanel);
        // Both the row's right-hand action and a click anywhere on the row open the same panel.
        rowVersionHistory.setOnMouseClicked(e -> showVersionHistoryPanel());

        rowVersionHistory.setVisible(true);
        rowVersionHistory.setManaged(true);

        //檢查更新
        rowCheckUpdateVersion.setLeftText(BelieveManager.getI18nUtil().get("check.update"));
        rowCheckUpdateVersion.setRowStyle("rounded-middle");
        rowCheckUpdateVersion.setOnRightClick(this::showCheckUpdateVersionPanel);
        rowCheckUpdateVersion.setOnMouseClicked(e -> showCheckUpdateVersionPanel());
        
        //使用者協議
        rowUserAgreement.setLeftText(BelieveManager.getI18nUtil().get("user.protocol"));
        rowUserAgreement.setRowStyle("rounded-middle");
        rowUserAgreement.setOnRightClick(this::showUserProtocolPanel);
        rowUserAgreement.setOnMouseClicked(e -> showUserProtocolPanel());

        //隱私政策
        rowPrivacyPolicy.setLeftText(BelieveManager.getI18nUtil().get("privacy.policy"));
        rowPrivacyPolicy.setRowStyle("rounded-middle");
        rowPrivacyPolicy.setOnRightClick(this::showPrivacyPolicyPanel);
        rowPrivacyPolicy.setOnMouseClicked(e -> showPrivacyPolicyPanel());

        //扫码下载
        rowScanDownload.setLeftText(BelieveManager.getI18nUtil().get("Civet.Win.QRCode"));
        rowScanDownload.setRightText("");
        // Last visible row in the group, so it takes the rounded-bottom corners.
        rowScanDownload.setRowStyle("rounded-bottom");
        rowScanDownload.setOnRightClick(this::showDownloadPanel);
        rowScanDownload.setOnMouseClicked(e -> showDownloadPanel());

        // 設置中央內容
        centerContent = rootPane.getCenter();
        titleBar = (StackPane) rootPane.getTop();

        // A null style mode falls back to light for the first theme pass.
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        if (currentTheme == null) {
            currentTheme = "light";
        }

        // Ties the listener to the scene: detaching runs the same cleanup as deactivation, and
        // attaching registers again and reapplies the current mode.
        rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                onSettingsPanelDeactivated();
            } else {
                registerThemeListener();
            }
        });

        // 應用初始主題
        applyRowsTheme(currentTheme);
    }
    
    // 主題切換處理方法
    private void applyRowsTheme(String theme) {
        // Anything other than dark, compared case-insensitively and including null, counts as
        // light; for example "DARK" gives dark and "blue" gives light.
        String normalizedTheme = "dark".equalsIgnoreCase(theme) ? "dark" : "light";
        for (RoundedRow row : allRows) {
            row.applyThemeToRow(normalizedTheme);
            // applyCss and layout make the new row styles take effect at once instead of at the
            // next pulse.
            row.applyCss();
            row.layout();
        }
    }

    private void registerThemeListener() {
        if (!themeListenerRegistered) {
            ThemeEventBus.addListener(themeListener);
            themeListenerRegistered = true;
            // Reapplies the session's current mode on registration, because theme events sent
            // while the listener was off were not received.
            applyRowsTheme(BelieveManager.getSessionManager().getStyleMode());
        }
    }

    @Override
    public void onSettingsPanelActivated(long generation) {
        // Repeated activations do nothing while the flag is already set.
        registerThemeListener();
    }

    @Override
    public void onSettingsPanelDeactivated() {
        // Removes only when registered, so a second deactivation, such as from the scene listener
        // after the lifecycle call, has no effect.
        if (themeListenerRegistered) {
            ThemeEventBus.removeListener(themeListener);
            themeListenerRegistered = false;
        }
    }

    private void installDeveloperOptionsUnlockGesture() {
        if (appIcon == null) {
            return;
        }
        appIcon.setCursor(Cursor.HAND);
        appIcon.setOnMouseClicked(event -> handleDeveloperOptionsTap());
    }

    private void handleDeveloperOptionsTap() {
        // Trace: clicks 1 to 4 stay silent, click 5 shows 2 remaining, click 6 shows 1, and click
        // 7 resets the count and either enables the mode or reports it already on.
        developerOptionsTapCount++;
        if (developerOptionsTapCount < DEVELOPER_OPTIONS_TAP_THRESHOLD) {
            int remaining = DEVELOPER_OPTIONS_TAP_THRESHOLD - developerOptionsTapCount;
            if (remaining <= 2) {
                PromptBox.showNotification(
                        promptTitle(),
                        i18nOrDefault("developer.options.tap.remaining", "再點擊 " + remaining + " 次啟用開發者選項", remaining),
                        true,
                        360,
                        90);
            }
            return;
        }

        // The count is reset before the state check, so both outcomes start a fresh run of seven
        // clicks.
        developerOptionsTapCount = 0;
        if (DeveloperOptionsSettings.isDeveloperModeEnabled()) {
            PromptBox.showNotification(
                    promptTitle(),
                    i18nOrDefault("developer.options.enable.already", "開發者選項已啟用"),
                    true,
                    360,
                    90);
            return;
        }

        DeveloperOptionsSettings.setDeveloperModeEnabled(true);
        PromptBox.showNotification(
                promptTitle(),
                i18nOrDefault("developer.options.enable.success", "開發者選項啟用成功"),
                true,
                360,
                90);
    }

    private String promptTitle() {
        String title = BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle");
        // A null or blank translation falls back to a fixed title.
        return title == null || title.isBlank() ? "提示" : title;
    }

    private String i18nOrDefault(String key, String fallback, Object... args) {
        // The args fill placeholders in the translated text; if the key yields null or blank, the
        // caller's fallback, which already contains the number, is returned.
        String value = BelieveManager.getI18nUtil().get(key, args);
        return value == null || value.isBlank() ? fallback : value;
    }
    
    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }
    
    private void showAppearancePanel() {
    }

    private void showCheckUpdateVersionPanel() {
        // The whole update check is handed to UpdateCheckAction, anchored on rootPane.
        UpdateCheckAction.trigger(rootPane);
    }

    private void showUserProtocolPanel() {
        // The key names the panel for the navigation helper; the supplier builds it with this
        // controller so its back button can return here.
        SettingsNavigationHelper.showPanel(rootPane,"UserProtocolPanel",
                () -> UserProtocolPanelController.createPanel(260, 820, this)
        );
    }

    private void showVersionHistoryPanel() {
        SettingsNavigationHelper.showPanel(rootPane,"VersionHistoryPanel",
            () -> VersionHistoryPanelController.createPanel(260, 820, this)
        );
    }
    
    private void showPrivacyPolicyPanel() {
        SettingsNavigationHelper.showPanel(rootPane,"PrivacyPolicyPanel",
            () -> PrivacyPolicyPanelController.createPanel(260, 820, this)
        );
    }
    
    private void showDownloadPanel() {
        try {
            // 檢查系統是否支持瀏覽
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                BrowserUtils.openLink(ConfigSetJni.getDesktopAppDownURl());
            }
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }

    }

    // 語系變更時重新整理介面上的文字
    public void updateLocaleAndFont() {
        // 設置標題
        titleLabel.setText(BelieveManager.getI18nUtil().get("about.app"));
        //设置应用标题和版本
        versonLabel.setText(BelieveManager.getI18nUtil().get("app.name") + " " + BuildVersion.VERSION);
        // 重新整理下面所有項目
        // 版本记录
        if (rowVersionHistory != null) {
            rowVersionHistory.setLeftText(BelieveManager.getI18nUtil().get("about.version.history"));
        }
         // 檢查更新
        if (rowCheckUpdateVersion != null) {
            rowCheckUpdateVersion.setLeftText(BelieveManager.getI18nUtil().get("check.update"));
        }
        // 使用者協議
        if (rowUserAgreement != null) {
            rowUserAgreement.setLeftText(BelieveManager.getI18nUtil().get("user.protocol"));
        }
        // 隱私政策
        if (rowPrivacyPolicy != null) {
            rowPrivacyPolicy.setLeftText(BelieveManager.getI18nUtil().get("privacy.policy"));
        }
        // 扫码下载
        if (rowScanDownload != null) {
            rowScanDownload.setLeftText(BelieveManager.getI18nUtil().get("Civet.Win.QRCode"));
        }
        // 更新版權文字
        if (copyrightLabel != null) {
            // The year is read from the clock again, so a refresh in a new year shows that year.
            copyrightLabel.setText("Copyright © " + LocalDate.now().getYear() + " " + BelieveManager.getI18nUtil().get("main.copyRight"));
        }
    }
    
    /**
     * Loading the FXML creates the controller and runs initialize; on an IOException a plain error
     * label is returned, so callers always get a Node.
     */
    public static Node createPanel(double width, double height) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                AboutApplicationPanelController.class.getResource("/settings/aboutapplication/AboutApplicationPanel.fxml")
            );
            BorderPane panel = loader.load();
            AboutApplicationPanelController controller = loader.getController();
            
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label("載入 AboutApplicationPanel 失敗");
        }
    }
    
    /**
     * 顯示中央內容
     */
    public void showCenterContent() {
        // 顯示標題列
        rootPane.setTop(titleBar);
        // 顯示中央內容
        rootPane.setCenter(centerContent);
    }
}
