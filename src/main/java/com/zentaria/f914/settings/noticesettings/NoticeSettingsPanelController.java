/*
 * Builds and runs a notification settings panel: four slide switches turn settings on and off, and
 * two rows open a dialog for picking a notification sound. On setup the panel first shows the
 * settings cached in the session, then fetches fresh settings XML on a background Task and shows
 * them if the load is still current. Each switch change updates the session cache at once and
 * saves to the server on a daemon thread. The isInitializing flag keeps the switch listeners quiet
 * while loaded values are pushed in. A generation counter and the panelDetached flag drop results
 * that arrive after the panel has left its scene.
 */
package com.zentaria.f914.settings.noticesettings;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MySettingInfo;
import com.zentaria.f914.settings.RoundedRow;
import com.zentaria.f914.settings.SettingsPanelLifecycle;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.NotificationSoundManager;
import com.zentaria.f914.util.SlideSwitch;
import com.zentaria.f914.util.ThemeEventBus;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.Unmarshaller;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.IntConsumer;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FXML controller that also receives activate and deactivate calls from the settings host, and
 * detaches itself when the root pane loses its scene.
 */
public class NoticeSettingsPanelController implements Initializable, SettingsPanelLifecycle {
    private static final Logger logger = LoggerFactory.getLogger(NoticeSettingsPanelController.class);
    /**
     * True only while applyNoticeSetting pushes loaded values into the switches, so the listeners
     * skip saving. Without it, every load would write each value back to the server and refresh
     * the UI again.
     */
    private volatile boolean isInitializing = false;

    @FXML private BorderPane rootPane;
    @FXML private ToggleButton toggleSwitch;
    @FXML private Label titleLabel;
    @FXML private ScrollPane scrollPane;
    @FXML private Label receiveLabel;
    @FXML private Label soundLabel;

    @FXML private RoundedRow rowAcceptNews;
    @FXML private RoundedRow rowNoticeContent;
    @FXML private RoundedRow rowAcceptChatNoti;
    @FXML private RoundedRow rowAcceptPublicNoti;
    @FXML private RoundedRow rowNormalSound;
    @FXML private RoundedRow rowPublicSound;

    /**
     * Built in code rather than injected, and kept as fields so applyNoticeSetting can set them
     * after a load.
     */
    private SlideSwitch rowAcceptNewsswitch;
    private SlideSwitch rowNoticeContentswitch;
    private SlideSwitch rowAcceptChatNotiswitch;
    private SlideSwitch rowAcceptPublicNotiswitch;

    /**
     * Replaced in initialize once FXML has injected the rows, and used there only to give every
     * row the same height.
     */
    private List<RoundedRow> allRows = new ArrayList<>();
    private Label normalSoundValueLabel;
    private Label publicSoundValueLabel;
    /**
     * Sound choices in the range 0..5, starting at 1 until settings load. Both the picker's setter
     * and applyNoticeSetting write them.
     */
    private int normalSoundValue = 1;
    private int publicSoundValue = 1;
    /**
     * The most recent settings load, so deactivation can cancel it while it is still running.
     */
    private Task<MySettingInfo> activeSettingsTask;
    /**
     * Incremented when a load starts and when the panel deactivates, and captured by each load's
     * callbacks. For example, a load starts with 1, deactivation raises it to 2, and the success
     * handler then sees 1 != 2 and drops its result.
     */
    private int settingsLoadGeneration;
    /**
     * Set on deactivation and cleared on activation or reattachment to a scene; load callbacks
     * ignore their result while it is set.
     */
    private boolean panelDetached;

    /**
     * Values 0..5 in picker display order, matching the range that normalizeSoundValue accepts.
     * The key names the label looked up through the i18n utility.
     */
    private static final List<SoundOption> SOUND_OPTIONS = List.of(
            new SoundOption(0, "sound.no"),
            new SoundOption(1, "sound.civet"),
            new SoundOption(2, "sound.fade.away"),
            new SoundOption(3, "sound.tender"),
            new SoundOption(4, "sound.active"),
            new SoundOption(5, "sound.loud")
    );
    /**
     * Must wire every switch and both value labels before getRowStatus runs, because
     * applyNoticeSetting sets all of them.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        toggleSwitch.setVisible(false);
        Image chevronIcon = new Image(getClass().getResourceAsStream("/images/chevronRight.png")); //側邊箭頭

        titleLabel.setText(BelieveManager.getI18nUtil().get("reminders.and.notifications"));//標題

        allRows = new ArrayList<>(Arrays.asList(
                rowAcceptNews, rowNoticeContent, rowAcceptChatNoti, rowAcceptPublicNoti,
                rowNormalSound, rowPublicSound
        ));

        rowAcceptNews.setLeftText(BelieveManager.getI18nUtil().get("notice.recieve.title")); //接受新闻发布
        rowAcceptNews.setRowStyle("rounded-top");

        rowAcceptNewsswitch = new SlideSwitch();
        logger.info("rowAcceptNewsswitch 初始開關狀態: : " + rowAcceptNewsswitch.isSelected());
        // Maps true to 1 and false to 0, and updateRowStatus stores that as 1 or -1. It then shows
        // or hides the rows that depend on accepting news.
        rowAcceptNewsswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowAcceptNewsswitch 開關狀態: : "+ newVal);
            int status = newVal ? 1 : 0;
            updateRowStatus("isacceptmsg", status);//外部更新api
            refreshAcceptNewsUI(newVal);
        });
        rowAcceptNews.setRightNode(rowAcceptNewsswitch);
        rowNoticeContent.setLeftText(BelieveManager.getI18nUtil().get("notice.notshow.title")); //公告不弹出窗口
        rowNoticeContentswitch = new SlideSwitch();
        logger.info("rowNoticeContentswitch 初始開關狀態: : " + rowNoticeContentswitch.isSelected());
        rowNoticeContentswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowNoticeContentswitch 開關狀態: : "+ newVal);
            int status = newVal ? 1 : 0;
            updateRowStatus("isshowmore", status);
        });
        rowNoticeContent.setRightNode(rowNoticeContentswitch);
        rowNoticeContent.setRowStyle("rounded-bottom");
        receiveLabel.setText(BelieveManager.getI18nUtil().get("notify.me.when.receive")); //当收到消息时提醒我

        rowAcceptChatNoti.setLeftText(BelieveManager.getI18nUtil().get("normal.message.title")); //普通讯息
        rowAcceptChatNoti.setRowStyle("rounded-top");
        rowAcceptChatNotiswitch = new SlideSwitch();
        logger.info("rowAcceptChatNotiswitch 初始開關狀態: : " + rowAcceptChatNotiswitch.isSelected());
        // One switch drives two settings: chat and group notifications are both saved with the
        // same status. On load, applyNoticeSetting shows it as on only when both are 1.
        rowAcceptChatNotiswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowAcceptChatNotiswitch 開關狀態: : "+ newVal);
            int status = newVal ? 1 : 0;
            updateRowStatus("isAcceptChatNoti", status);
            updateRowStatus("isAcceptGroupNoti", status);
        });
        rowAcceptChatNoti.setRightNode(rowAcceptChatNotiswitch);

        rowAcceptPublicNoti.setLeftText(BelieveManager.getI18nUtil().get("public.message.title")); //公共讯息
        rowAcceptPublicNoti.setRowStyle("rounded-bottom");
        rowAcceptPublicNotiswitch = new SlideSwitch();
        logger.info("rowAcceptPublicNotiswitch 初始開關狀態: : " + rowAcceptPublicNotiswitch.isSelected());
        // Saves only the public notification setting; no other rows change.
        rowAcceptPublicNotiswitch.selectedProperty().addListener((obs, oldVal, newVal) -> {
            if (isInitializing) return;
            logger.info("rowAcceptPublicNotiswitch 開關狀態: : "+ newVal);
            int status = newVal ? 1 : 0;
            updateRowStatus("isAcceptPublicNoti", status);
        });
        rowAcceptPublicNoti.setRightNode(rowAcceptPublicNotiswitch);

        soundLabel.setText(BelieveManager.getI18nUtil().get("notice.sound.title")); //通知铃声
        rowNormalSound.setLeftText(BelieveManager.getI18nUtil().get("normal.message.sound.title")); //普通讯息铃声
        rowNormalSound.setRowStyle("rounded-top");
        normalSoundValueLabel = createSoundValueLabel();
        normalSoundValueLabel.setText(getSoundName(normalSoundValue));
        rowNormalSound.setRightNode(createSoundRightNode(normalSoundValueLabel));
        // The lambda reads normalSoundValue at each click, not at setup, so the picker always
        // opens on the latest value. The setter writes the choice back into that field.
        rowNormalSound.setOnMouseClicked(event -> showSoundPicker(
                BelieveManager.getI18nUtil().get("normal.message.sound.title"),
                "voiceCommon",
                normalSoundValue,
                normalSoundValueLabel,
                value -> normalSoundValue = value));
        rowPublicSound.setLeftText(BelieveManager.getI18nUtil().get("public.message.sound.title")); //公共讯息铃声
        rowPublicSound.setRowStyle("rounded-bottom");
        publicSoundValueLabel = createSoundValueLabel();
        publicSoundValueLabel.setText(getSoundName(publicSoundValue));
        rowPublicSound.setRightNode(createSoundRightNode(publicSoundValueLabel));
        rowPublicSound.setOnMouseClicked(event -> showSoundPicker(
                BelieveManager.getI18nUtil().get("public.message.sound.title"),
                "voiceChannel",
                publicSoundValue,
                publicSoundValueLabel,
                value -> publicSoundValue = value));

        // Null check guards against a row missing from the FXML layout.
        for (RoundedRow row : allRows) {
            if (row != null) {
                row.setPrefHeight(56);
            }
        }
        // Shows cached values at once, then starts the background refresh.
        getRowStatus();
        // 面板離開 scene 時停用，重新掛上時恢復
        rootPane.sceneProperty().addListener((ChangeListener<? super Scene>) (obs, oldScene, newScene) -> {
            if (newScene == null) {
                onSettingsPanelDeactivated();
            } else {
                panelDetached = false;
            }
        });
        // 把當前 theme 廣播給全 app
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // Falls back to "light" when the session has no style mode, so a theme is always
        // broadcast.
        if (currentTheme == null) currentTheme = "light";
        ThemeEventBus.fireThemeChanged(currentTheme);

    }

    /**
     * Wraps the image in a view fitted to 16 by 16 pixels.
     */
    private ImageView createIcon(Image icon) {
        ImageView iv = new ImageView(icon);
        iv.setFitWidth(16);
        iv.setFitHeight(16);
        return iv;
    }

    private Label createSoundValueLabel() {
        Label label = new Label();
        label.getStyleClass().add("sound-value-label");
        return label;
    }

    /**
     * Puts the current sound name and a ">" marker side by side, 10 px apart, aligned to the right
     * of the row.
     */
    private Node createSoundRightNode(Label valueLabel) {
        Label chevronLabel = new Label(">");
        chevronLabel.getStyleClass().add("chevron-label");

        HBox box = new HBox(10, valueLabel, chevronLabel);
        box.setAlignment(Pos.CENTER_RIGHT);
        return box;
    }

    /**
     * Re-posts itself to the FX thread, because the dialog must be built there and showAndWait
     * blocks until it closes. The caller's label and setter are updated only on OK. The server is
     * called only when the chosen value differs from the normalized starting value.
     */
    private void showSoundPicker(String title, String propertyName, int currentValue, Label valueLabel, IntConsumer valueSetter) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> showSoundPicker(title, propertyName, currentValue, valueLabel, valueSetter));
            return;
        }
        Dialog<Integer> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.getDialogPane().getStyleClass().addAll("settings-shared", "sound-picker-dialog");
        dialog.getDialogPane().setMinWidth(340);
        dialog.getDialogPane().setPrefWidth(360);
        // Copies the panel's stylesheets so the dialog matches the panel's theme. It sets the
        // window owner only when the panel is showing.
        if (rootPane != null) {
            dialog.getDialogPane().getStylesheets().addAll(rootPane.getStylesheets());
            if (rootPane.getScene() != null && rootPane.getScene().getWindow() != null) {
                dialog.initOwner(rootPane.getScene().getWindow());
            }
        }
        ButtonType okButtonType = new ButtonType(BelieveManager.getI18nUtil().get("ok"), ButtonBar.ButtonData.OK_DONE);
        ButtonType cancelButtonType = new ButtonType(BelieveManager.getI18nUtil().get("cancel"), ButtonBar.ButtonData.CANCEL_CLOSE);
        dialog.getDialogPane().getButtonTypes().addAll(cancelButtonType, okButtonType);

        Button cancelButton = (Button) dialog.getDialogPane().lookupButton(cancelButtonType);
        cancelButton.getStyleClass().add("sound-picker-cancel-button");

        Button okButton = (Button) dialog.getDialogPane().lookupButton(okButtonType);
        okButton.getStyleClass().add("sound-picker-ok-button");

        ToggleGroup toggleGroup = new ToggleGroup();
        VBox content = new VBox(8);
        content.setPadding(new Insets(4, 0, 2, 0));
        content.getStyleClass().add("sound-picker-content");

        Label titleNode = new Label(title);
        titleNode.getStyleClass().add("sound-picker-title");
        content.getChildren().add(titleNode);

        // Clamps out-of-range values before preselecting. For example, a current value of 9
        // becomes 1, so the "sound.civet" row starts selected.
        int normalizedCurrent = normalizeSoundValue(currentValue);
        // A one-element array lets the row click handlers record the choice from inside lambdas,
        // which can only use effectively final locals.
        int[] selectedValue = {normalizedCurrent};
        List<HBox> optionRows = new ArrayList<>();

        for (SoundOption option : SOUND_OPTIONS) {
            HBox row = createSoundOptionRow(option, normalizedCurrent, toggleGroup, selectedValue, optionRows);
            optionRows.add(row);
            content.getChildren().add(row);
        }

        dialog.getDialogPane().setContent(content);
        // OK returns the last clicked value; Cancel or closing the dialog yields null, so
        // ifPresent below does nothing.
        dialog.setResultConverter(buttonType -> buttonType == okButtonType ? selectedValue[0] : null);
        dialog.showAndWait().ifPresent(selected -> {
            valueSetter.accept(selected);
            valueLabel.setText(getSoundName(selected));
            // Compares with the normalized start value. Picking the value already shown updates
            // the label and field but sends no save request.
            if (selected != normalizedCurrent) {
                updateSoundStatus(propertyName, selected);
            }
        });
    }

    /**
     * The radio button is mouse-transparent, so every click reaches the row handler. The handler
     * selects the radio, records the value, previews the sound and moves the highlight class.
     * optionRows is still filling while rows are built, but the handler only reads it on click,
     * when all six rows are present.
     */
    private HBox createSoundOptionRow(SoundOption option, int currentValue, ToggleGroup toggleGroup, int[] selectedValue, List<HBox> optionRows) {
        RadioButton radioButton = new RadioButton();
        radioButton.setToggleGroup(toggleGroup);
        radioButton.setUserData(option.value());
        radioButton.setMouseTransparent(true);
        boolean selected = option.value() == currentValue;
        radioButton.setSelected(selected);

        Label nameLabel = new Label(getSoundName(option.value()));
        nameLabel.getStyleClass().add("sound-picker-label");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox row = new HBox(12, radioButton, nameLabel, spacer);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setMinHeight(48);
        row.getStyleClass().add("sound-picker-row");
        if (selected) {
            row.getStyleClass().add("sound-picker-row-selected");
        }

        row.setOnMouseClicked(event -> {
            radioButton.setSelected(true);
            selectedValue[0] = option.value();
            NotificationSoundManager.preview(option.value());
            // Clears the highlight from every row, then adds it to this row only. The contains
            // check prevents a duplicate style class.
            for (HBox optionRow : optionRows) {
                optionRow.getStyleClass().remove("sound-picker-row-selected");
            }
            if (!row.getStyleClass().contains("sound-picker-row-selected")) {
                row.getStyleClass().add("sound-picker-row-selected");
            }
        });
        return row;
    }

    /**
     * Normalizes before matching, so any value outside 0..5 shows the label for option 1. For
     * example, -3 becomes 1, which maps to "sound.civet".
     */
    private String getSoundName(int value) {
        for (SoundOption option : SOUND_OPTIONS) {
            if (option.value() == normalizeSoundValue(value)) {
                return BelieveManager.getI18nUtil().get(option.i18nKey());
            }
        }
        return BelieveManager.getI18nUtil().get("sound.civet");
    }

    /**
     * Accepts 0..5 as they are; anything else becomes 1.
     */
    private int normalizeSoundValue(int value) {
        if (value < 0 || value > 5) {
            return 1;
        }
        return value;
    }

    /**
     * Saves the raw 0..5 value on a daemon thread. The sound cache is updated after the API call
     * returns, and the API result is only logged. This differs from the switches, which use 1 or
     * -1.
     */
    private void updateSoundStatus(String propertyName, int value) {
        logger.info("{} 更新通知鈴聲: {}", propertyName, value);
        Thread t = new Thread(() -> {
            String reResult = BelieveAPI.saveOrUpdateSetting(propertyName, value);
            NotificationSoundManager.updateCachedSoundSetting(propertyName, value);
            logger.info("{} 更新通知鈴聲api: {}", propertyName, reResult);
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Converts status 0 to -1 and 1 to 1. The session cache is updated first on the calling
     * thread, so later reads see the change before the server call finishes. The server result is
     * only logged, and the cache is not rolled back if the save fails.
     */
    private void updateRowStatus(String propertyName, int status) {
        logger.info(propertyName + "更新通知狀態: " + (status == 1 ? "開啟" : "關閉"));
        int apiValue = (status == 0 ? -1 : 1);
        updateCachedSetting(propertyName, apiValue);
        Thread t = new Thread(() -> {
            String reResult = BelieveAPI.saveOrUpdateSetting(propertyName, apiValue);
            logger.info(propertyName + "更新通知狀態api: " + reResult);
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Does nothing when no settings are cached or the property name is not one of the five known
     * switches. Otherwise it stores the updated object back and clears the session's update flag.
     */
    private void updateCachedSetting(String propertyName, int apiValue) {
        MySettingInfo current = BelieveManager.getSessionManager().getMySettingInfo();
        if (current == null) {
            return;
        }
        switch (propertyName) {
            case "isacceptmsg" -> current.setIsacceptmsg(apiValue);
            case "isshowmore" -> current.setIsshowmore(apiValue);
            case "isAcceptChatNoti" -> current.setIsAcceptChatNoti(apiValue);
            case "isAcceptGroupNoti" -> current.setIsAcceptGroupNoti(apiValue);
            case "isAcceptPublicNoti" -> current.setIsAcceptPublicNoti(apiValue);
            default -> {
                return;
            }
        }
        BelieveManager.getSessionManager().setMySettingInfo(current);
        BelieveManager.getSessionManager().setMySettingUpdate(false);
    }

    private void getRowStatus() {
        MySettingInfo cachedInfo = BelieveManager.getSessionManager().getMySettingInfo();
        applyNoticeSetting(cachedInfo);

        // Each load takes a new generation number; its callbacks act only while that number is
        // still current.
        int generation = ++settingsLoadGeneration;
        Task<MySettingInfo> task = new Task<>() {
            @Override
            protected MySettingInfo call() throws Exception {
                String xml = BelieveAPI.getMySettingByCivetNo();
                // A null or blank response falls back to the cached object, so the same values are
                // applied again instead of failing.
                if (xml == null || xml.isBlank()) {
                    return cachedInfo;
                }
                logger.info("取得通知設定api: " + xml);
                JAXBContext context = JAXBContext.newInstance(MySettingInfo.class);
                Unmarshaller unmarshaller = context.createUnmarshaller();
                // Parses the XML response into a MySettingInfo with JAXB; a parse error fails the
                // task and reaches the onFailed handler.
                return (MySettingInfo) unmarshaller.unmarshal(new StringReader(xml));
            }
        };
        task.setOnSucceeded(event -> {
            // Task callbacks run on the FX thread, so the switches can be changed here. Results
            // are dropped if the panel has detached or a newer load or deactivation has raised the
            // generation.
            if (panelDetached || generation != settingsLoadGeneration) {
                return;
            }
            MySettingInfo info = task.getValue();
            if (info != null) {
                BelieveManager.getSessionManager().setMySettingInfo(info);
                BelieveManager.getSessionManager().setMySettingUpdate(false);
            }
            // A null result, possible when no settings were cached and the response was blank,
            // reaches applyNoticeSetting, which returns without changes.
            applyNoticeSetting(info);
        });
        task.setOnFailed(event -> {
            // Logs only failures of the current, attached load; stale or cancelled loads fail
            // silently.
            if (!task.isCancelled() && !panelDetached && generation == settingsLoadGeneration) {
                logger.error("取得通知設定失敗", task.getException());
            }
        });
        activeSettingsTask = task;
        Thread t = new Thread(task);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only clears the detached flag; it does not reload settings.
     */
    @Override
    public void onSettingsPanelActivated(long generation) {
        panelDetached = false;
    }

    /**
     * Repeated calls do nothing after the first. Raising the generation makes any running load's
     * callbacks ignore their result even if cancel comes too late to stop it.
     */
    @Override
    public void onSettingsPanelDeactivated() {
        if (panelDetached) {
            return;
        }
        panelDetached = true;
        settingsLoadGeneration++;
        if (activeSettingsTask != null && !activeSettingsTask.isDone()) {
            activeSettingsTask.cancel(true);
        }
        activeSettingsTask = null;
    }

    /**
     * A value of 1 means on; any other value, such as the -1 that updateRowStatus saves, means
     * off. The sound values are pushed into NotificationSoundManager so its cache matches what the
     * panel shows.
     */
    private void applyNoticeSetting(MySettingInfo info) {
        if (info == null) {
            return;
        }
        isInitializing = true;
        try {
            rowAcceptNewsswitch.setSelected(info.getIsacceptmsg() == 1);
            rowNoticeContentswitch.setSelected(info.getIsshowmore() == 1);
            rowAcceptChatNotiswitch.setSelected(info.getIsAcceptChatNoti() == 1 && info.getIsAcceptGroupNoti() == 1);
            rowAcceptPublicNotiswitch.setSelected(info.getIsAcceptPublicNoti() == 1);
            normalSoundValue = normalizeSoundValue(info.getVoiceCommon());
            publicSoundValue = normalizeSoundValue(info.getVoiceChannel());
            normalSoundValueLabel.setText(getSoundName(normalSoundValue));
            publicSoundValueLabel.setText(getSoundName(publicSoundValue));
            NotificationSoundManager.updateCachedSoundSetting("voiceCommon", normalSoundValue);
            NotificationSoundManager.updateCachedSoundSetting("voiceChannel", publicSoundValue);
        } finally {
            isInitializing = false;
        }
        // Called after the flag is cleared, because the accept-news listener returned early and
        // did not refresh the dependent rows itself.
        refreshAcceptNewsUI(rowAcceptNewsswitch.isSelected());
    }

    /**
     * Sets visible and managed together, so hidden rows also give up their layout space instead of
     * leaving gaps. When news is off, the top row shows an extra description and both sections
     * below it collapse.
     */
    private void refreshAcceptNewsUI(boolean selected) {
        if (!selected) {
            rowAcceptNews.setLeftTextWithDescription(
                    BelieveManager.getI18nUtil().get("notice.recieve.title"),
                    BelieveManager.getI18nUtil().get("notice.notshow.note")
            );
            receiveLabel.setVisible(false);
            receiveLabel.setManaged(false);
            rowAcceptChatNoti.setVisible(false);
            rowAcceptChatNoti.setManaged(false);
            rowAcceptPublicNoti.setVisible(false);
            rowAcceptPublicNoti.setManaged(false);
            soundLabel.setVisible(false);
            soundLabel.setManaged(false);
            rowNormalSound.setVisible(false);
            rowNormalSound.setManaged(false);
            rowPublicSound.setVisible(false);
            rowPublicSound.setManaged(false);
        } else {
            rowAcceptNews.setLeftText(BelieveManager.getI18nUtil().get("notice.recieve.title"));
            receiveLabel.setVisible(true);
            receiveLabel.setManaged(true);
            rowAcceptChatNoti.setVisible(true);
            rowAcceptChatNoti.setManaged(true);
            rowAcceptPublicNoti.setVisible(true);
            rowAcceptPublicNoti.setManaged(true);
            soundLabel.setVisible(true);
            soundLabel.setManaged(true);
            rowNormalSound.setVisible(true);
            rowNormalSound.setManaged(true);
            rowPublicSound.setVisible(true);
            rowPublicSound.setManaged(true);
        }
    }

    public void updateLocaleAndFont() {
    }

    /**
     * Pairs a stored sound value with the i18n key for its display name.
     */
    private record SoundOption(int value, String i18nKey) {
    }
}
