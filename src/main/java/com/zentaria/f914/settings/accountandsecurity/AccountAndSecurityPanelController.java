/*
 * Builds the account-and-security settings panel. It loads the FXML layout, fills the rows with
 * the current user's ID, email and mobile, and sends row clicks to sub-panels through
 * SettingsNavigationHelper. Data arrives in two steps: cached contact and setting values are shown
 * at once on the FX thread, then background Tasks query BelieveAPI, reconcile the results, and
 * reapply them only while the panel is still in a scene. Attaching to and detaching from a scene
 * registers and removes the event-bus subscriber and the theme listener. The device-verification
 * switch sends its state to the server unless the change came from applying fetched settings,
 * which the isInitializing flag marks.
 */
package com.zentaria.f914.settings.accountandsecurity;

import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.login.loginCommunication;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MySettingInfo;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.settings.SettingsNavigationHelper;
import com.zentaria.f914.util.AccountAndSecuritySubscriber;
import com.zentaria.f914.util.AppEventBus;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.SlideSwitch;
import com.zentaria.f914.util.ThemeEventBus;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.IOException;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AccountAndSecurityPanelController implements Initializable {
    private static final Logger logger = LoggerFactory.getLogger(AccountAndSecurityPanelController.class);
    /**
     * Suffix for an email that is bound but not yet verified. applyAccountContact shows a
     * not-validated label for such values, and the refresh task keeps a local value with this
     * suffix when the server returns no email.
     */
    private static final String EMAIL_VERIFY_SUFFIX = "/verfying";
    /**
     * The switch listener reads this flag. applyDeviceVerificationSetting sets it around
     * programmatic changes so those changes do not trigger a server update.
     */
    private volatile boolean isInitializing = false;

    @FXML private BorderPane rootPane;
    @FXML private Button navigateBackButton;
    @FXML private Label titleLabel;
    @FXML private Label deviceVerifiLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private GridPane centerGrid;
    @FXML private RoundedRow rowId;
    @FXML private RoundedRow rowEmail;
    @FXML private RoundedRow rowMobile;
    @FXML private RoundedRow rowPassword;
    @FXML private RoundedRow rowDevices;
    @FXML private RoundedRow rowDeviceVerf;
    @FXML private RoundedRow rowBackup;
    @FXML private RoundedRow rowLogout;

    private SlideSwitch rowDevicesswitch;
    private ImageView chevronRightIcon;
    private Node centerContent;
    private StackPane titleBar;
    /**
     * Rows restyled by applyAccountTheme. The list is rebuilt in initialize before any theme is
     * applied.
     */
    private List<RoundedRow> allRows = new ArrayList<>();
    private AccountAndSecuritySubscriber accountSubscriber;
    /**
     * registerAccountSubscriber is called from initialize, the refresh task and the scene
     * listener. This flag keeps AppEventBus from receiving the same subscriber twice while the
     * panel is attached.
     */
    private boolean accountSubscriberRegistered;
    /**
     * Held in a final field so addListener and removeListener get the same instance. A fresh
     * method reference would generally be a different object, and removal would not find it.
     */
    private final ThemeEventBus.ThemeListener themeListener = this::applyAccountTheme;
    private boolean themeListenerRegistered;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        // Hide back button
        navigateBackButton.setVisible(false);

        // Initialize chevron icon
        Image chevronImage = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));
        chevronRightIcon = new ImageView(chevronImage);

        // Set i18n texts
        titleLabel.setText(BelieveManager.getI18nUtil().get("setting.account.and.security"));

        // Allow resizing
        rootPane.setMinSize(0, 0);
        rootPane.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
        scrollPane.setMinSize(0, 0);

        // Configure rows
        allRows = new ArrayList<>(Arrays.asList(rowId, rowEmail, rowMobile, rowPassword, rowDevices, rowLogout));

        // Runs before the rows are labelled. It only sets right-side text from the cached contact
        // and starts the background refresh, whose result is applied later on the FX thread.
        setAccountAndSecurity();

        // Configure rowId
        rowId.setLeftText("ID");
        rowId.setRowStyle("rounded");

        // Configure email row
        rowEmail.setLeftText(BelieveManager.getI18nUtil().get("my.email.title"));
        rowEmail.setRowStyle("rounded-top");
        rowEmail.addRightIcon(createIcon(chevronImage));
        rowEmail.setOnRightClick(this::showEmailPanel);
        rowEmail.setOnMouseClicked(e -> showEmailPanel());

        // Configure mobile row
        rowMobile.setLeftText(BelieveManager.getI18nUtil().get("my.phone.title"));
        rowMobile.setRowStyle("rounded-middle");
        rowMobile.addRightIcon(createIcon(chevronImage));
        rowMobile.setOnRightClick(this::showMobilePanel);
        rowMobile.setOnMouseClicked(e -> showMobilePanel());

        // Configure password row
        rowPassword.setLeftText(BelieveManager.getI18nUtil().get("zentaria.pwd"));
        rowPassword.setRowStyle("rounded-bottom");
        rowPassword.addRightIcon(createIcon(chevronImage));
        rowPassword.setOnRightClick(this::showPasswordPanel);
        rowPassword.setOnMouseClicked(e -> showPasswordPanel());

        // Configure devices row
        rowDevices.setLeftText(BelieveManager.getI18nUtil().get("frequently"));
        rowDevices.setRowStyle("rounded-top");
        rowDevices.addRightIcon(createIcon(chevronImage));
        rowDevices.setOnRightClick(this::showLocationPanel);
        rowDevices.setOnMouseClicked(e -> showLocationPanel());

        // Configure device verification row with slide switch
        rowDeviceVerf.setLeftText(BelieveManager.getI18nUtil().get("switch.device.verification"));
        rowDevicesswitch = new SlideSwitch();
        // Logged before the listener is attached, so it shows the SlideSwitch default state.
        logger.info("rowDevicesswitch 初始開關狀態: : " + rowDevicesswitch.isSelected());
        // Each user toggle maps true to 1 and false to 0 for updateRowStatus. Changes made while
        // isInitializing is set return before any request is sent.
        rowDevicesswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // 忽略初始化期間的事件觸發
            if (isInitializing) {
                return;
            }
            logger.info("rowDevicesswitch 開關狀態: : " + newVal);
            int status = newVal ? 1 : 0;
            updateRowStatus("needsafelogin", status);
        });
        rowDeviceVerf.setRightNode(rowDevicesswitch);
        rowDeviceVerf.setRowStyle("rounded-bottom"); // Bottom row with rounded corners
        
        deviceVerifiLabel.setVisible(false);
        deviceVerifiLabel.setText(BelieveManager.getI18nUtil().get("notice.device.verification"));

        // Hidden rows - remove them from layout
        setGridRowVisible(rowDeviceVerf, 5, false);
        // Indexes 5 and 6 are positions in centerGrid's row constraints. setGridRowVisible
        // collapses the constraint as well as hiding the node, so no empty gap remains where these
        // rows were.
        setGridRowVisible(deviceVerifiLabel, 6, false);

        // Both candidate classes are removed before one is chosen, so the devices row never
        // carries both styles at once.
        rowDevices.getStyleClass().removeAll("rounded-h", "rounded-top");

        // The verification row was hidden just above, so this branch currently gives the devices
        // row the rounded-h style. The other branch keeps it top-rounded above a visible
        // verification row.
        if (!rowDeviceVerf.isVisible()) {
            rowDevices.setRowStyle("rounded-h");
        } else {
            rowDevices.setRowStyle("rounded-top");
        }


        // Configure backup and restore row
        rowBackup.setLeftText(BelieveManager.getI18nUtil().get("backup.restore"));
        rowBackup.setRightText("未設定");
        rowBackup.setRowStyle("rounded");
        rowBackup.addRightIcon(createIcon(chevronImage));
        rowBackup.setOnRightClick(this::showBackupAndRestorePanel);
        // Hides the backup row and zeroes grid row 7 in the same way as rows 5 and 6.
        setGridRowVisible(rowBackup, 7, false);

        configureLogoutRow();

        // Must run after rowDevicesswitch is created, because applyDeviceVerificationSetting
        // returns early while the switch is null.
        getRowStatus();
        updateLocaleAndFont();

        // Save references for navigation back
        centerContent = rootPane.getCenter();
        // The original top and center are saved so showCenterContent can put them back after a
        // sub-panel has replaced them. The cast expects the FXML top node to be a StackPane and
        // throws ClassCastException otherwise.
        titleBar = (StackPane) rootPane.getTop();
        // The scene listener reacts only to later scene changes, so the current theme is also
        // applied directly on the next line.
        installLifecycleHooks();
        applyAccountTheme(BelieveManager.getSessionManager().getStyleMode());
    }

    private void configureLogoutRow() {
        Label logoutLabel = new Label(BelieveManager.getI18nUtil().get("logout"));
        logoutLabel.getStyleClass().add("logout-row-label");
        logoutLabel.setMaxWidth(Double.MAX_VALUE);
        logoutLabel.setAlignment(Pos.CENTER);
        rowLogout.setRowStyle("rounded");
        rowLogout.getStyleClass().add("logout-row");
        rowLogout.setFullWidthNode(logoutLabel);
        rowLogout.setCursor(Cursor.HAND);
        // Logout is handed to the loginCommunication singleton. This panel does no cleanup of its
        // own here.
        rowLogout.setOnMouseClicked(e -> loginCommunication.getInstance().logout());
    }

    /**
     * The node is always hidden or shown and made unmanaged or managed, so layout skips hidden
     * rows. Only a valid index with a non-null grid also changes the constraint. A visible row
     * gets 56 for min and pref height, max -1 (computed size) and SOMETIMES growth. A hidden row
     * gets 0 for all three and NEVER grows. For example, index 7 with only seven constraints
     * changes the node alone.
     */
    private void setGridRowVisible(Node node, int rowIndex, boolean visible) {
        node.setVisible(visible);
        node.setManaged(visible);
        if (centerGrid == null || rowIndex < 0 || rowIndex >= centerGrid.getRowConstraints().size()) {
            return;
        }
        RowConstraints row = centerGrid.getRowConstraints().get(rowIndex);
        double height = visible ? 56 : 0;
        row.setMinHeight(height);
        row.setPrefHeight(height);
        row.setMaxHeight(visible ? -1 : 0);
        row.setVgrow(visible ? Priority.SOMETIMES : Priority.NEVER);
    }

    // ========== Panel Navigation ==========

    private void showEmailPanel() {
        // The helper receives a factory rather than a built panel, and this controller is passed
        // to the sub-panel factory. The numeric arguments are passed through as they are.
        SettingsNavigationHelper.showPanel(rootPane, "EmailPanel",
                () -> EmailPanelController.createPanel(260, 820, this));
    }

    private void showMobilePanel() {
        SettingsNavigationHelper.showPanel(rootPane, "MobilePanel",
                () -> MobilePanelController.createPanel(260, 820, this));
    }

    private void showPasswordPanel() {
        SettingsNavigationHelper.showPanel(rootPane, "PasswordPanel",
                () -> PasswordPanelController.createPanel(260, 820, this));
    }

    private void showLocationPanel() {
        SettingsNavigationHelper.showPanel(rootPane, "CommonEquipmentPanel",
                () -> CommonEquipmentPanelController.createPanel(260, 820, this));
    }

    private void showBackupAndRestorePanel() {

    }

    // ========== Helper Methods ==========

    public void addRightNode(RoundedRow row, String text, ImageView chevronImage) {
        // Builds a toggle followed by the given chevron in a right-side HBox. The click handler
        // only logs the row text.
        row.setLeftText(text);
        HBox rightBox = new HBox(5);
        ToggleButton slide = new ToggleButton();
        slide.setPrefSize(50, 32);
        slide.getStyleClass().add("slide-switch");
        // The passed ImageView is resized and inserted as is, not copied. A JavaFX node can have
        // only one parent, so it is moved out of any earlier parent.
        ImageView chevronIcon = chevronImage;
        chevronIcon.setFitWidth(16);
        chevronIcon.setFitHeight(16);
        rightBox.getChildren().addAll(slide, chevronIcon);
        row.setRightNode(rightBox);
        row.setOnRightClick(() -> {
            LogSanitizer.out(text + " clicked");
        });
    }

    /**
     * Each row gets its own ImageView over the shared Image, because one node cannot appear in
     * several places in the scene graph.
     */
    private ImageView createIcon(Image Icon) {
        ImageView iv = new ImageView(Icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    // ========== Existing Methods ==========

    public void setAccountAndSecurity() {
        // The cached contact is shown immediately, so the rows have values before the network
        // refresh finishes.
        ContactItem cachedItem = ContactsUtils.getMyContactItem();
        applyAccountContact(cachedItem);
        registerAccountSubscriber();

        BelieveManager.getSessionManager().believeInfoClear();

        Task<ContactItem> task = new Task<ContactItem>() {
            @Override
            protected ContactItem call() throws Exception {
                ContactsUtils.refreshMyContactItem();
                ContactItem item = ContactsUtils.getMyContactItem();
                // Runs on the background thread. A null snapshot means the call or parsing failed,
                // and the refreshed local item is returned unchanged.
                BindWaySnapshot bindWay = fetchBindWaySnapshot(BelieveManager.getSessionManager().getUsername());
                if (bindWay == null) {
                    return item;
                }

                String localEmail = item == null ? "" : StringUtils.defaultString(item.getInternetmail());
                String localMobile = item == null ? "" : StringUtils.defaultString(item.getMobile());
                String finalEmail;
                if (StringUtils.isNotBlank(bindWay.email)) {
                    finalEmail = bindWay.email;
                } else if (localEmail.endsWith(EMAIL_VERIFY_SUFFIX)) {
                    finalEmail = localEmail;
                } else {
                    finalEmail = "";
                }
                // Mobile always follows the server, and a blank server value clears it.
                String finalMobile = StringUtils.defaultString(bindWay.phoneNum);
                // Null marks an unchanged field. Example: local mobile "123" and server "" gives
                // updateMobile "" while updateEmail stays null, so only the mobile binding is
                // written locally.
                String updateEmail = StringUtils.equals(localEmail, finalEmail) ? null : finalEmail;
                String updateMobile = StringUtils.equals(localMobile, finalMobile) ? null : finalMobile;
                if (updateEmail != null || updateMobile != null) {
                    BelieveManager.getSessionManager().updateMyAccountBindingLocal(updateEmail, updateMobile);
                    // Re-read after the local update so the returned item reflects the reconciled
                    // values.
                    item = ContactsUtils.getMyContactItem();
                }
                return item;
            }
        };

        task.setOnSucceeded(e -> {
            // Runs on the FX thread. If the panel has left its scene, the UI update and subscriber
            // registration are skipped, so a detached panel is not re-registered.
            if (!isPanelAttached()) {
                return;
            }
            ContactItem item = task.getValue();
            applyAccountContact(item);
            registerAccountSubscriber();
        });
        task.setOnFailed(e -> logger.error("load account and security profile failed", task.getException()));

        // A daemon thread does not keep the JVM alive if the app exits during the request.
        Thread t = new Thread(task, "settings-account-profile-refresh");
        t.setDaemon(true);
        t.start();
    }

    private void applyAccountContact(ContactItem item) {
        // A null item leaves whatever text the rows already show.
        if (item == null) {
            return;
        }
        rowId.setRightText(item.getUserNO());

        String boundEmail = item.getInternetmail();
        if (StringUtils.isEmpty(boundEmail)) {
            rowEmail.setRightText(BelieveManager.getI18nUtil().get("not.set"));
        } else if (boundEmail.endsWith(EMAIL_VERIFY_SUFFIX)) {
            rowEmail.setRightText(BelieveManager.getI18nUtil().get("email.not.validate"));
        } else {
            rowEmail.setRightText(boundEmail);
        }

        if (StringUtils.isEmpty(item.getMobile())) {
            rowMobile.setRightText(BelieveManager.getI18nUtil().get("not.set"));
        } else {
            rowMobile.setRightText(item.getMobile());
        }
    }

    private void registerAccountSubscriber() {
        // Created lazily, once, around the right-side labels of the email and mobile rows, so bus
        // events can update them directly.
        if (accountSubscriber == null) {
            accountSubscriber = new AccountAndSecuritySubscriber(rowEmail.getRightLabel(), rowMobile.getRightLabel(),
                    null);
        }
        if (!accountSubscriberRegistered) {
            AppEventBus.get().register(accountSubscriber);
            accountSubscriberRegistered = true;
        }
    }

    private void installLifecycleHooks() {
        // A null scene means the panel was removed, so both listeners are dropped. A new scene
        // re-registers them and reapplies the current style mode, which may have changed while the
        // panel was detached.
        rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
            if (newScene == null) {
                unregisterPanelListeners();
            } else {
                registerAccountSubscriber();
                registerThemeListener();
                applyAccountTheme(BelieveManager.getSessionManager().getStyleMode());
            }
        });
    }

    private boolean isPanelAttached() {
        // Used by both background tasks before touching the UI after they finish.
        return rootPane != null && rootPane.getScene() != null;
    }

    private void registerThemeListener() {
        if (!themeListenerRegistered) {
            ThemeEventBus.addListener(themeListener);
            themeListenerRegistered = true;
        }
    }

    private void unregisterPanelListeners() {
        if (accountSubscriberRegistered && accountSubscriber != null) {
            AppEventBus.get().unregister(accountSubscriber);
            accountSubscriberRegistered = false;
        }
        if (themeListenerRegistered) {
            ThemeEventBus.removeListener(themeListener);
            themeListenerRegistered = false;
        }
    }

    private void applyAccountTheme(String theme) {
        // Anything other than "dark" in any letter case, including null, is treated as light.
        String normalizedTheme = "dark".equalsIgnoreCase(theme) ? "dark" : "light";
        for (RoundedRow row : allRows) {
            row.applyThemeToRow(normalizedTheme);
            // applyCss and layout force the new row style to take effect immediately instead of on
            // the next pulse.
            row.applyCss();
            row.layout();
        }
        // Only the dark theme assigns switch colors here.
        if (rowDevicesswitch != null && "dark".equals(normalizedTheme)) {
            rowDevicesswitch.setOnColor(Color.web("#76ADFF"));
            rowDevicesswitch.setOffColor(Color.web("#585C69"));
        }
    }

    private BindWaySnapshot fetchBindWaySnapshot(String userNo) {
        // Every failure path returns null: a blank response, a resultCode other than 200 (a
        // missing code reads as 0), a missing results object, or any exception. The caller then
        // keeps the local bindings.
        try {
            String result = BelieveAPI.checkBindWay(userNo);
            if (StringUtils.isBlank(result)) {
                return null;
            }
            JSONObject root = JSONObject.parseObject(result);
            if (root == null || root.getIntValue("resultCode") != 200) {
                return null;
            }
            JSONObject results = root.getJSONObject("results");
            if (results == null) {
                return null;
            }
            BindWaySnapshot snapshot = new BindWaySnapshot();
            snapshot.email = StringUtils.trimToEmpty(results.getString("email"));
            snapshot.phoneNum = StringUtils.trimToEmpty(results.getString("phoneNum"));
            return snapshot;
        } catch (Exception e) {
            logger.warn("checkBindWay sync failed userNo={}", userNo, e);
            return null;
        }
    }
    /**
     * 获取开关的状态
     */
    private void getRowStatus() {
        // The cached setting positions the switch at once, before the network call returns.
        MySettingInfo cachedInfo = BelieveManager.getSessionManager().getMySettingInfo();
        applyDeviceVerificationSetting(cachedInfo);
        Task<MySettingInfo> task = new Task<MySettingInfo>() {
            @Override
            protected MySettingInfo call() throws Exception {
                String xml = BelieveAPI.getMySettingByCivetNo();
                if (StringUtils.isBlank(xml)) {
                    // A blank response falls back to the cached info, which the success handler
                    // then stores in the session again.
                    return cachedInfo;
                }
                logger.info("取得帳號安全設定api: " + xml);
                JAXBContext context = JAXBContext.newInstance(MySettingInfo.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                // Parse without DTDs or external entities
                XMLInputFactory xmlInputFactory = XMLInputFactory.newFactory();
                xmlInputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                xmlInputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                XMLStreamReader xmlReader = xmlInputFactory.createXMLStreamReader(new StringReader(xml));
                return (MySettingInfo) unmarshaller.unmarshal(xmlReader);
            }
        };
        task.setOnSucceeded(e -> {
            MySettingInfo info = task.getValue();
            // The session cache is updated even when the panel is detached. Only the switch update
            // below is skipped.
            if (info != null) {
                BelieveManager.getSessionManager().setMySettingInfo(info);
                BelieveManager.getSessionManager().setMySettingUpdate(false);
            }
            if (!isPanelAttached()) {
                return;
            }
            applyDeviceVerificationSetting(info);
        });
        task.setOnFailed(e -> logger.error("取得帳號安全設定失敗", task.getException()));
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    private void applyDeviceVerificationSetting(MySettingInfo info) {
        if (info == null || rowDevicesswitch == null) {
            return;
        }
        // The flag is cleared in finally, so an exception in setSelected cannot leave it set and
        // silence later user toggles.
        isInitializing = true;
        try {
            // Only needsafelogin equal to 1 turns the switch on. Any other value turns it off.
            rowDevicesswitch.setSelected(info.getNeedsafelogin() == 1);
        } finally {
            isInitializing = false;
        }
    }
    /**
     * 更新开关状态并发送 API 请求
     */
    private void updateRowStatus(String propertyName, int status) {
        logger.info(propertyName + "更新帳號安全狀態: " + (status == 1 ? "開啟" : "關閉"));

        // Off is sent as -1 and on as 1. Example: switching off gives status 0 and apiValue -1.
        int apiValue = (status == 0) ? -1 : 1;
        // The request runs off the FX thread. The response is only logged, and the switch keeps
        // the user's value whatever the result.
        Thread t = new Thread(() -> {
            String reResult = BelieveAPI.saveOrUpdateSetting(propertyName, apiValue);
            logger.info(propertyName + "更新帳號安全狀態api: " + reResult);
        });
        t.setDaemon(true);
        t.start();
    }



    /**
     * Holds the server bindings for one refresh. When built by fetchBindWaySnapshot, both fields
     * are trimmed and never null.
     */
    private static final class BindWaySnapshot {
        private String email;
        private String phoneNum;
    }

    // ========== Locale & Theme Support ==========

    public void updateLocaleAndFont() {
        // All texts are already set via i18n in initialize()
    }

    /**
     * initialize runs during loader.load. An IOException is logged and replaced by a Label with
     * the localized failure text, so callers always receive a Node.
     */
    public static Node createPanel(double width, double height) {
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    AccountAndSecurityPanelController.class.getResource("/settings/accountandsecurity/AccountAndSecurityPanel.fxml"));
            BorderPane panel = loader.load();

            AccountAndSecurityPanelController controller = loader.getController();
            panel.setMinSize(0, 0);
            panel.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * Restores the title bar and list saved at the end of initialize, which replaces whatever a
     * sub-panel put into the BorderPane.
     */
    public void showCenterContent() {
        rootPane.setTop(titleBar);
        rootPane.setCenter(centerContent);
    }

    public BorderPane getRootPane() {
        return rootPane;
    }
}
