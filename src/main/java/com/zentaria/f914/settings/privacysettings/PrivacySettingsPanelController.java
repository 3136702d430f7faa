/*
 * Drives a JavaFX privacy settings panel whose slide switches control friend verification,
 * stranger SIP calls and being found by phone, mail or Civet ID, and each user toggle sends its
 * setting to the server on a daemon thread. When the panel loads, the switches are set at once
 * from the session's cached settings. A background Task then fetches the settings XML, unmarshals
 * it with JAXB, stores it in the session and applies it again. The isInitializing flag mutes the
 * switch listeners while values are set from code, so loading does not send saves. A generation
 * counter and the panelDetached flag, updated on deactivation or scene removal, let late fetch
 * results be dropped.
 */
package com.zentaria.f914.settings.privacysettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MySettingInfo;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.SlideSwitch;
import com.zentaria.f914.util.ThemeEventBus;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivacySettingsPanelController implements Initializable, SettingsPanelLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(PrivacySettingsPanelController.class);
    /**
     * True only while applyPrivacySetting sets switch values, so the listeners can tell a
     * programmatic change from a user toggle.
     */
    private volatile boolean isInitializing = false;
    @FXML private BorderPane rootPane;
    @FXML private ToggleButton toggleSwitch;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private GridPane centerGrid;
    @FXML private RoundedRow safetyLock;
    @FXML private RoundedRow friendRequest;
    @FXML private RoundedRow sipallowCallme;
    @FXML private RoundedRow rowFindByPhone;
    @FXML private RoundedRow rowFindByMail;
    @FXML private RoundedRow rowFindByCivetId;
    @FXML private Label safetyLockLabel;
    @FXML private Label friendwaysLabel;
    @FXML private Label friendRequestLabel;

    private SlideSwitch rowfriendRequestswitch;
    private SlideSwitch rowsipallowCallmeswitch;
    private SlideSwitch rowFindByPhoneswitch;
    private SlideSwitch rowFindByMailswitch;
    private SlideSwitch rowFindByCivetIdswitch;

    /**
     * Holds all six rows, including the hidden safety lock, and is walked by
     * applyPrivacyFontStackByLanguage.
     */
    private List<RoundedRow> allRows = new ArrayList<>();
    private final LanguageSettingsEventBus.LanguageListener languageListener = this::onLanguageChanged;
    private boolean languageListenerRegistered;
    /**
     * The most recent settings fetch, kept so that deactivation can cancel it.
     */
    private Task<MySettingInfo> activeSettingsTask;
    /**
     * Incremented by each fetch and by each deactivation; the task callbacks compare it with the
     * value they captured.
     */
    private int settingsLoadGeneration;
    /**
     * Set on deactivation and cleared when the panel is activated or attached to a scene again; it
     * makes repeated deactivation a no-op.
     */
    private boolean panelDetached;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        toggleSwitch.setVisible(false);
        // 準備右側icon
        Image chevronImage = new Image(getClass().getResourceAsStream("/images/chevronRight.png"));
        // 文字本地化
         titleLabel.setText(BelieveManager.getI18nUtil().get("privacy.setting"));
        allRows = new ArrayList<>(Arrays.asList(safetyLock, friendRequest, sipallowCallme,
                rowFindByPhone, rowFindByMail, rowFindByCivetId));
                
        // 🔒 安全鎖（目前隱藏，其餘列往上移）
        safetyLock.setLeftText(BelieveManager.getI18nUtil().get("safe.lock"));
        safetyLock.setRowStyle("rounded");
        safetyLock.addRightIcon(createIcon(chevronImage));
        safetyLockLabel.setText(BelieveManager.getI18nUtil().get("secret.hidden.hint"));
        // Hiding and unmanaging the safety lock removes it from layout, so the condition below
        // always holds here.
        safetyLock.setVisible(false);
        safetyLock.setManaged(false);
        safetyLockLabel.setVisible(false);
        safetyLockLabel.setManaged(false);
        if (!safetyLock.isVisible()) {
            // Renumbers the grid rows so the visible rows start at row 0 with no gap, ending with
            // rowFindByCivetId at row 6.
            GridPane.setRowIndex(friendRequestLabel, 0);
            GridPane.setRowIndex(friendRequest, 1);
            GridPane.setRowIndex(sipallowCallme, 2);
            GridPane.setRowIndex(friendwaysLabel, 3);
            GridPane.setRowIndex(rowFindByPhone, 4);
            GridPane.setRowIndex(rowFindByMail, 5);
            GridPane.setRowIndex(rowFindByCivetId, 6);
        }

        // 📞 朋友和通話權限：加好友驗證、允許陌生人 SIP 呼叫
        friendRequestLabel.setText(BelieveManager.getI18nUtil().get("friend.and.call.permission"));
        friendRequest.setLeftText(BelieveManager.getI18nUtil().get("add.friends.verify"));
        rowfriendRequestswitch = new SlideSwitch();
        logger.info("rowfriendRequestswitch 初始開關狀態: : " + rowfriendRequestswitch.isSelected());
        rowfriendRequestswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            // Ignores changes made by applyPrivacySetting so that loading settings does not echo
            // them back to the server.
            if (isInitializing) return;
            logger.info("rowfriendRequestswitch 開關狀態: : " + newVal);
            // The switch state becomes 1 or 0 here, and updatePrivacyRowStatus then maps it to the
            // API's encoding.
            int status = newVal ? 1 : 0;
            updatePrivacyRowStatus("isvalidate", status);
        });
        friendRequest.setRightNode(rowfriendRequestswitch);
        // Rounded-top here and rounded-bottom on sipallowCallme draw the two rows as one card; the
        // three find-by rows use top, middle and bottom.
        friendRequest.setRowStyle("rounded-top");
        sipallowCallme.setLeftText(BelieveManager.getI18nUtil().get("sip.allow.stranger.callme"));
        rowsipallowCallmeswitch = new SlideSwitch();
        logger.info("rowsipallowCallmeswitch 初始開關狀態: : " + rowsipallowCallmeswitch.isSelected());
        rowsipallowCallmeswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowsipallowCallmeswitch 開關狀態: : " + newVal);
            int status = newVal ? 1 : 0;
            updatePrivacyRowStatus("isAcceptNonFriendSIP", status);
        });
        sipallowCallme.setRowStyle("rounded-bottom");
        sipallowCallme.setRightNode(rowsipallowCallmeswitch);

        // 🔍 加好友方式：電話、郵箱、Civet ID 搜尋
        friendwaysLabel.setText(BelieveManager.getI18nUtil().get("sip.add.friend.ways"));
        rowFindByPhone.setLeftText(BelieveManager.getI18nUtil().get("secret.find.byphone"));
        rowFindByPhoneswitch = new SlideSwitch();
        logger.info("rowFindByPhoneswitch 初始開關狀態: : " + rowFindByPhoneswitch.isSelected());
        rowFindByPhoneswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowFindByPhoneswitch 開關狀態: : " + newVal);
            int status = newVal ? 1 : 0;
            updatePrivacyRowStatus("isphone", status);
        });
        rowFindByPhone.setRowStyle("rounded-top");
        rowFindByPhone.setRightNode(rowFindByPhoneswitch);
        rowFindByMail.setLeftText(BelieveManager.getI18nUtil().get("secret.find.bymail"));
        rowFindByMailswitch = new SlideSwitch();
        logger.info("rowFindByMailswitch 初始開關狀態: : " + rowFindByMailswitch.isSelected());
        rowFindByMailswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowFindByMailswitch 開關狀態: : " + newVal);
            int status = newVal ? 1 : 0;
            updatePrivacyRowStatus("isinternetmail", status);
        });
        rowFindByMail.setRowStyle("rounded-middle");
        rowFindByMail.setRightNode(rowFindByMailswitch);
        rowFindByCivetId.setLeftText(BelieveManager.getI18nUtil().get("secret.find.bycivetid"));
        rowFindByCivetIdswitch = new SlideSwitch();
        logger.info("rowFindByCivetIdswitch 初始開關狀態: : " + rowFindByCivetIdswitch.isSelected());
        rowFindByCivetIdswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowFindByCivetIdswitch 開關狀態: : " + newVal);
            int status = newVal ? 1 : 0;
            updatePrivacyRowStatus("iscivetno", status);
        });
        rowFindByCivetId.setRowStyle("rounded-bottom");
        rowFindByCivetId.setRightNode(rowFindByCivetIdswitch);
        // Must run after all five switches exist, because applyPrivacySetting dereferences every
        // switch field at once.
        getPrivacyRowStatus();

        // In dark mode all five switches get the same on colour, and only the friend-request
        // switch also gets an off colour.
        if ("dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())) {
            rowfriendRequestswitch.setOnColor(Color.web("#76ADFF"));
            rowfriendRequestswitch.setOffColor(Color.web("#585C69"));
            rowsipallowCallmeswitch.setOnColor(Color.web("#76ADFF"));
            rowFindByPhoneswitch.setOnColor(Color.web("#76ADFF"));
            rowFindByMailswitch.setOnColor(Color.web("#76ADFF"));
            rowFindByCivetIdswitch.setOnColor(Color.web("#76ADFF"));
        }

        // 取得目前的主題名稱（例如：dark, light）
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // 防禦性判斷：避免 null
        if (currentTheme == null) {
            // A null style mode falls back to "light" so the theme event always carries a name.
            currentTheme = "light";
        }
        // 觸發 ThemeEventBus
        ThemeEventBus.fireThemeChanged(currentTheme);
        // The language listener is not registered here; the scene hook or onSettingsPanelActivated
        // registers it.
        installLifecycleHooks();
        updateLocaleAndFont();
    }

    private void installLifecycleHooks() {
        // Leaving the scene counts as deactivation and cancels any pending fetch, while attaching
        // to a scene re-arms the panel.
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                onSettingsPanelDeactivated();
            } else {
                panelDetached = false;
                registerLanguageListener();
            }
        });
    }

    private void registerLanguageListener() {
        // The flag stops double registration, since both scene attachment and activation call this
        // method.
        if (!languageListenerRegistered) {
            LanguageSettingsEventBus.addListener(languageListener);
            languageListenerRegistered = true;
        }
    }

    private void unregisterLanguageListener() {
        if (languageListenerRegistered) {
            LanguageSettingsEventBus.removeListener(languageListener);
            languageListenerRegistered = false;
        }
    }

    @Override
    public void onSettingsPanelActivated(long generation) {
        // Clears the detached state so a fetch that completes after this is applied again.
        panelDetached = false;
        registerLanguageListener();
    }

    @Override
    public void onSettingsPanelDeactivated() {
        // Scene removal and a lifecycle call can both deactivate the panel, but the generation is
        // bumped and the listener removed only once.
        if (panelDetached) {
            return;
        }
        panelDetached = true;
        // Bumping the generation invalidates any in-flight task even if it completes before the
        // cancel takes effect, so its result is ignored.
        settingsLoadGeneration++;
        if (activeSettingsTask != null && !activeSettingsTask.isDone()) {
            // cancel(true) also interrupts the worker thread that is blocked on the network call.
            activeSettingsTask.cancel(true);
        }
        activeSettingsTask = null;
        unregisterLanguageListener();
    }


    // 建立右側圖示
    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    private void updatePrivacyRowStatus(String propertyName, int status) {
        logger.info(propertyName + "更新隱私狀態: " + (status == 1 ? "開啟" : "關閉"));
        // The API uses 1 for on and -1 for off, not 0; for example, switching find-by-phone off
        // sends ("isphone", -1).
        int apiValue = (status == 0) ? -1 : 1;
        // The network call runs off the FX thread on a daemon thread. The response is only logged,
        // and the switch is not reverted if the save fails.
        Thread t = new Thread(() -> {
            String reResult = BelieveAPI.saveOrUpdateSetting(propertyName, apiValue);
            logger.info(propertyName + "更新隱私狀態api: " + reResult);
        });
        t.setDaemon(true);
        t.start();
    }

    private void getPrivacyRowStatus() {
        // Applying the cached settings first shows the last known state before the network
        // replies; a null cache leaves the switch defaults as they are.
        MySettingInfo cachedInfo = BelieveManager.getSessionManager().getMySettingInfo();
        applyPrivacySetting(cachedInfo);
        // Captures the new generation. For example, if the counter moves from 0 to 1 and a
        // deactivation then raises it to 2, the handlers see 1 != 2 and return.
        final int generation = ++settingsLoadGeneration;
        Task<MySettingInfo> task = new Task<>() {
            @Override
            protected MySettingInfo call() throws Exception {
                String xml = BelieveAPI.getMySettingByCivetNo();
                // A missing or blank response falls back to the cached settings, which may be
                // null.
                if (xml == null || xml.isBlank()) {
                    return cachedInfo;
                }
                logger.info("取得隱私設定api: " + xml);
                // A JAXB context is built on every call to parse the response into MySettingInfo.
                JAXBContext context = JAXBContext.newInstance(MySettingInfo.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                return (MySettingInfo) unmarshaller.unmarshal(new StringReader(xml));
            }
        };
        // This handler runs on the FX thread, so it can update the switches directly after passing
        // the staleness checks.
        task.setOnSucceeded(event -> {
            if (panelDetached || generation != settingsLoadGeneration) {
                return;
            }
            MySettingInfo info = task.getValue();
            if (info != null) {
                // Only a non-null result replaces the session copy and clears its update flag;
                // applyPrivacySetting ignores null.
                BelieveManager.getSessionManager().setMySettingInfo(info);
                BelieveManager.getSessionManager().setMySettingUpdate(false);
            }
            applyPrivacySetting(info);
        });
        task.setOnFailed(event -> {
            // Failures caused by cancellation, detachment or a newer fetch are not logged.
            if (task.isCancelled() || panelDetached || generation != settingsLoadGeneration) {
                return;
            }
            logger.error("取得隱私設定失敗", task.getException());
        });
        // Stored before the thread starts so that a deactivation right after this can still cancel
        // the task.
        activeSettingsTask = task;
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    private void applyPrivacySetting(MySettingInfo info) {
        if (info == null) {
            return;
        }
        // The try/finally makes sure the flag is reset even if a getter throws, or the listeners
        // would stay muted.
        isInitializing = true;
        try {
            // Only an exact 1 turns a switch on, so -1 and any other value show as off.
            rowfriendRequestswitch.setSelected(info.getIsvalidate() == 1);
            rowsipallowCallmeswitch.setSelected(info.getIsAcceptNonFriendSIP() == 1);
            rowFindByPhoneswitch.setSelected(info.getIsphone() == 1);
            rowFindByMailswitch.setSelected(info.getIsinternetmail() == 1);
            rowFindByCivetIdswitch.setSelected(info.getIscivetno() == 1);
        } finally {
            isInitializing = false;
        }
    }

    /**
     * Re-reads every label from the i18n utility and reapplies fonts; it is called from initialize
     * and after each language change.
     */
    public void updateLocaleAndFont() {
        // 更新所有文字元件
        titleLabel.setText(BelieveManager.getI18nUtil().get("privacy.setting"));
        safetyLock.setLeftText(BelieveManager.getI18nUtil().get("safe.lock"));
        safetyLockLabel.setText(BelieveManager.getI18nUtil().get("secret.hidden.hint"));
        friendRequestLabel.setText(BelieveManager.getI18nUtil().get("friend.and.call.permission"));
        friendRequest.setLeftText(BelieveManager.getI18nUtil().get("add.friends.verify"));
        sipallowCallme.setLeftText(BelieveManager.getI18nUtil().get("sip.allow.stranger.callme"));
        friendwaysLabel.setText(BelieveManager.getI18nUtil().get("sip.add.friend.ways"));
        rowFindByPhone.setLeftText(BelieveManager.getI18nUtil().get("secret.find.byphone"));
        rowFindByMail.setLeftText(BelieveManager.getI18nUtil().get("secret.find.bymail"));
        rowFindByCivetId.setLeftText(BelieveManager.getI18nUtil().get("secret.find.bycivetid"));
        applyPrivacyFontStackByLanguage();
    }

    private void onLanguageChanged(String newLanguageCode) {
        // runLater queues the update on the FX thread, so it works whichever thread fires the
        // language event.
        Platform.runLater(this::updateLocaleAndFont);
    }

    private void applyPrivacyFontStackByLanguage() {
        // Guards against a call before FXML injection has set rootPane.
        if (rootPane == null) {
            return;
        }
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(scrollPane, fontStack);
            forceFontOnNode(centerGrid, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(safetyLockLabel, fontStack);
            forceFontOnNode(friendwaysLabel, fontStack);
            forceFontOnNode(friendRequestLabel, fontStack);
            // Each row is processed separately, including the hidden safety lock.
            if (allRows != null) {
                for (RoundedRow row : allRows) {
                    forceFontOnNode(row, fontStack);
                }
            }
            logger.debug("[PrivacySettingsFont] Forced language font stack, langCode={}", langCode);
        } catch (Exception e) {
            // Any failure only logs a warning and leaves the current text and styles unchanged.
            logger.warn("[PrivacySettingsFont] apply language font stack failed", e);
        }
    }

    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        // Passes the node's current inline style to mergeFontStyle and sets the result, then
        // applies the font family to the node's text nodes.
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        // A null session language becomes an empty code; otherwise the code is trimmed and
        // lowercased with Locale.ROOT, so " ZH-TW " becomes "zh-tw" whatever the default locale.
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }
}
