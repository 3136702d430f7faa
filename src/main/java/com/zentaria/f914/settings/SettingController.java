/*
 * Drives the settings page: a ListView of grouped entries on the left and a StackPane on the
 * right, into which the FXML panel for the chosen entry is loaded. Clicks, navigateTo and the
 * feature listeners all lead into updateRightPane. That method maps an entry code to a controller
 * class, loads or reuses the panel according to its catalog load policy, and attaches it with
 * theme CSS and a language font stack. The page is active only while the list sits in a scene (or
 * after an explicit onPageActivated): activation registers the four event-bus listeners and
 * attaches a panel, deactivation detaches the panel and unregisters them, and dispose ends both
 * for good. A lifecycle generation and a navigation generation let stale callbacks and superseded
 * attaches be dropped.
 */
package com.zentaria.f914.settings;

import com.zentaria.f914.mainwindows.MainWindowsController;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.settings.aboutapplication.AboutApplicationPanelController;
import com.zentaria.f914.settings.accountandsecurity.AccountAndSecurityPanelController;
import com.zentaria.f914.settings.ai.AiWritingSettingsPanelController;
import com.zentaria.f914.settings.chatbackupinfo.ChatBackUpInfoPanelController;
import com.zentaria.f914.settings.developeroptions.DeveloperOptionsPanelController;
import com.zentaria.f914.settings.foxgptprivacyconsent.FoxGptPrivacyConsentPanelController;
import com.zentaria.f914.settings.generalsettings.GeneralSettingsPanelController;
import com.zentaria.f914.settings.helpandreplyinfo.HelpAndReplyInfoPanelController;
import com.zentaria.f914.settings.mycollection.MyCollectionPanelController;
import com.zentaria.f914.settings.noticesettings.NoticeSettingsPanelController;
import com.zentaria.f914.settings.personalprofile.PersonalProfilePanelController;
import com.zentaria.f914.settings.privacysettings.PrivacySettingsPanelController;
import com.zentaria.f914.settings.sipphonesettings.SipPhoneSettingsPanelController;
import com.zentaria.f914.util.AiFeatureGate;
import com.zentaria.f914.util.AppFunctionConfigUtil;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.DeveloperOptionsSettings;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.google.gson.JsonArray;

import java.awt.Desktop;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Polygon;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SettingController {
    public static final Logger logger = LoggerFactory.getLogger(SettingController.class);
    /**
     * Function id looked up in the app function configuration; the consent entry needs it enabled
     * in addition to the AI gate.
     */
    static final String FOXGPT_PLUGIN_FUNCTION_ID = "FOXGPT_PLUGIN";
    @FXML
    private ListView<ListItem> settingListView;
    /**
     * Backing list of the ListView. populateData clears and refills this same instance, so the
     * ListView keeps observing it, but each rebuild creates new ListItem objects.
     */
    private ObservableList<ListItem> settingItems = FXCollections.observableArrayList();
    /**
     * Last entry shown or requested on the right. It is kept even while the page is inactive, so
     * activation can show it again. After a rebuild it must be looked up again by code, since the
     * old object is no longer in the list.
     */
    private ListItem selectedListItem = null;
    private StackPane rightPane;
    private SettingController settingController;
    /**
     * Each listener is a final field, so the same instance is passed to add and remove. All four
     * go through runOnFxForActivePage, which drops them once the page has been deactivated.
     */
    private final ThemeEventBus.ThemeListener themeListener =
        theme -> runOnFxForActivePage(() -> applyThemeToCurrentPane(theme));
    private final SipFeatureEventBus.SipFeatureListener sipFeatureListener =
        enabled -> runOnFxForActivePage(() -> refreshSipFeatureItems(enabled));
    private final LanguageSettingsEventBus.LanguageListener languageListener =
        language -> runOnFxForActivePage(() -> applyLanguageChanged(language));
    private final DeveloperOptionsSettings.DeveloperOptionsListener developerOptionsListener =
        enabled -> runOnFxForActivePage(() -> refreshDeveloperOptionsItems(enabled));
    /**
     * True between registerEventBusListeners and unregisterEventBusListeners; makes both methods
     * idempotent.
     */
    private boolean eventBusRegistered;
    /**
     * Bumped on each navigation, reattach and deactivation; attachPanel refuses a panel whose
     * generation is no longer the latest.
     */
    private int rightPaneNavigationGeneration;
    /**
     * Bumped on both activation and deactivation. Callbacks capture it and run only if it is
     * unchanged, and panels receive it when they are shown.
     */
    private long lifecycleGeneration;
    /**
     * Navigation changes the right pane only while this is set.
     */
    private boolean pageActive;
    /**
     * Once set, it is never cleared; activation, attaching and navigation are ignored afterwards.
     */
    private boolean disposed;
    /**
     * Diagnostics only: navigations that reached the right pane versus FXML files actually loaded,
     * logged per navigation and on dispose.
     */
    private long panelNavigationCount;
    private long panelFxmlLoadCount;
    /**
     * Holds only CACHEABLE panels, keyed by entry code. They survive deactivation and are disposed
     * only in dispose.
     */
    private final Map<String, LoadedSettingsPanel> panelCache = new HashMap<>();
    /**
     * Panel whose root was last attached. A cacheable one stays here across deactivation so
     * activation can reattach it; a RECREATE one is disposed and cleared on deactivation.
     */
    private LoadedSettingsPanel currentPanel;
    @FXML
    private Label settingTitle;

    /**
     * Can run before or after the page becomes active. If the page is already active it attaches
     * the remembered or default panel at once; otherwise activation will. The work is moved onto
     * the FX thread when called from elsewhere.
     */
    public void setRightPane(StackPane rightPane) {
        this.rightPane = rightPane;
        Runnable init = () -> {
            if (disposed) {
                return;
            }
            restoreRightPaneLayout();
            applySettingsFontStackByLanguage();
            if (pageActive) {
                attachCurrentOrDefaultPanel();
            }
        };
        if (Platform.isFxApplicationThread()) {
            init.run();
        } else {
            Platform.runLater(init);
        }
    }

    /**
     * Called by the FXML loader after injection, so settingTitle and settingListView are set.
     * Builds the list, installs the cell factory, syncs the AI-related entries and broadcasts the
     * current language. The page is not activated here but when the list joins a scene.
     */
    @FXML
    public void initialize() {
        populateData();
        applySettingsFontStackByLanguage();
        // 设置单元格工厂
        settingListView.setCellFactory(listView -> new ListItemCell());
        refreshFoxGptPrivacyConsentItemFromAppFunctionCache();
        applySettingsFontStackByLanguage();
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        // 将当前语言广播给已注册的监听器
        if (Platform.isFxApplicationThread()) {
            LanguageSettingsEventBus.fireLanguageChanged(langCode);
        } else {
            Platform.runLater(() -> LanguageSettingsEventBus.fireLanguageChanged(langCode));
        }
        installLifecycleHooks();
        logger.info("[SettingsLifecycle] panelPolicies={}", SettingsPanelCatalog.policies());
    }

    /**
     * Scene changes drive the lifecycle: losing the scene deactivates, and gaining one activates.
     * The listener fires only on change, so a list already in a scene when this runs is not
     * activated by it.
     */
    private void installLifecycleHooks() {
        if (settingListView == null) {
            return;
        }
        settingListView.sceneProperty().addListener((observable, oldScene, newScene) -> {
            if (newScene == null) {
                onPageDeactivated();
                return;
            }
            // Guarded so that a scene change while already active, or after dispose, neither
            // reattaches nor bumps the generation.
            if (!pageActive && !disposed) {
                onPageActivated();
            }
        });
    }

    /**
     * Returns the lifecycle generation in force afterwards. A second call while active only
     * reattaches the panel, without bumping the generation or registering listeners again.
     */
    public long onPageActivated() {
        if (disposed) {
            logger.warn("[SettingsLifecycle] activate ignored reason=disposed");
            return lifecycleGeneration;
        }
        if (pageActive) {
            attachCurrentOrDefaultPanel();
            return lifecycleGeneration;
        }
        pageActive = true;
        lifecycleGeneration++;
        registerEventBusListeners();
        restoreRightPaneLayout();
        attachCurrentOrDefaultPanel();
        logger.info("[SettingsLifecycle] event=activate generation={} cacheSize={} listenerRegistered={}",
                lifecycleGeneration, panelCache.size(), eventBusRegistered);
        return lifecycleGeneration;
    }

    /**
     * Does nothing when the page is neither active nor registered, so repeated calls, including
     * the one from dispose, do no extra work.
     */
    public void onPageDeactivated() {
        if (!pageActive && !eventBusRegistered) {
            return;
        }
        pageActive = false;
        lifecycleGeneration++;
        // Invalidates any attach still pending for the page being left.
        rightPaneNavigationGeneration++;
        // Detaches the panel on screen; only RECREATE panels are disposed, and cached ones stay
        // for reactivation.
        deactivateCurrentPanel(false);
        unregisterEventBusListeners();
        logger.info("[SettingsLifecycle] event=deactivate generation={} cacheSize={} listenerRegistered={}",
                lifecycleGeneration, panelCache.size(), eventBusRegistered);
    }

    /**
     * One-way shutdown. It deactivates first, then sets disposed so later scene changes and
     * navigations are ignored, and then runs the panel dispose callbacks.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        onPageDeactivated();
        disposed = true;
        for (LoadedSettingsPanel panel : panelCache.values()) {
            disposePanel(panel);
        }
        panelCache.clear();
        // A RECREATE current panel was already disposed and cleared by the deactivation above, and
        // cacheable ones went through the cache loop. Only a current panel with another policy is
        // disposed here.
        if (currentPanel != null && currentPanel.policy != SettingsPanelCatalog.LoadPolicy.CACHEABLE) {
            disposePanel(currentPanel);
        }
        currentPanel = null;
        selectedListItem = null;
        logger.info("[SettingsLifecycle] event=dispose panelNavigationCount={} panelFxmlLoadCount={}",
                panelNavigationCount, panelFxmlLoadCount);
    }

    /**
     * Shows the right pane again and lets it take layout space, then asks the main window, if
     * there is one, to restore its content column layout for a native pane.
     */
    private void restoreRightPaneLayout() {
        if (rightPane != null) {
            rightPane.setVisible(true);
            rightPane.setManaged(true);
        }
        MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
        if (controller != null) {
            controller.restoreContentColumnLayoutForNativePane();
        }
    }

    /**
     * Three fallbacks in order: reattach the current panel, reload the remembered entry, or show
     * the first non-group entry. With the list built by populateData, the last case shows
     * PersonalProfilePanel, because G01 is a group header. List selection is then cleared, so no
     * row is highlighted although a panel is shown.
     */
    private void attachCurrentOrDefaultPanel() {
        if (rightPane == null || !pageActive || disposed) {
            return;
        }
        if (currentPanel != null) {
            // Takes a new navigation generation so this reattach is itself the current one.
            attachPanel(currentPanel, ++rightPaneNavigationGeneration);
            return;
        }
        if (selectedListItem != null) {
            updateRightPane(selectedListItem);
            return;
        }
        ListItem firstItem = settingItems.stream()
                .filter(item -> !item.isGroup())
                .findFirst()
                .orElse(null);
        if (firstItem == null) {
            return;
        }
        updateRightPane(firstItem);
        settingListView.getSelectionModel().clearSelection();
    }

    /**
     * The count in the log matches the four adds below, and the same four are removed on
     * unregister.
     */
    private void registerEventBusListeners() {
        if (eventBusRegistered) {
            return;
        }
        ThemeEventBus.addListener(themeListener);
        SipFeatureEventBus.addListener(sipFeatureListener);
        LanguageSettingsEventBus.addListener(languageListener);
        DeveloperOptionsSettings.addListener(developerOptionsListener);
        eventBusRegistered = true;
        logger.info("[SettingsLifecycle] listeners registered count=4 generation={}", lifecycleGeneration);
    }

    private void unregisterEventBusListeners() {
        if (!eventBusRegistered) {
            return;
        }
        ThemeEventBus.removeListener(themeListener);
        SipFeatureEventBus.removeListener(sipFeatureListener);
        LanguageSettingsEventBus.removeListener(languageListener);
        DeveloperOptionsSettings.removeListener(developerOptionsListener);
        eventBusRegistered = false;
        logger.info("[SettingsLifecycle] listeners unregistered count=4 generation={}", lifecycleGeneration);
    }

    /**
     * Captures the lifecycle generation when the event arrives and checks it again when the action
     * runs. Example: an event off the FX thread at generation 3 is queued; if the page is
     * deactivated first, the generation becomes 4 and pageActive false, so the queued action is
     * skipped. On the FX thread the check runs at once.
     */
    private void runOnFxForActivePage(Runnable action) {
        if (action == null) {
            return;
        }
        long expectedGeneration = lifecycleGeneration;
        Runnable guardedAction = () -> {
            if (pageActive && !disposed && expectedGeneration == lifecycleGeneration) {
                action.run();
                return;
            }
            logger.debug("[SettingsLifecycle] stale callback skipped expectedGeneration={} activeGeneration={}",
                    expectedGeneration, lifecycleGeneration);
        };
        if (Platform.isFxApplicationThread()) {
            guardedAction.run();
        } else {
            Platform.runLater(guardedAction);
        }
    }

    /**
     * Rebuilds the whole list from the current feature flags. The AI writing entry needs the AI
     * gate, the consent entry needs the consent check below, and developer options need developer
     * mode. Every rebuild makes new ListItem objects, so callers find their selection again by
     * code afterwards.
     */
    private void populateData() {
        // 先清空列表，避免重复添加
        settingItems.clear();
        // 设置标题
        settingTitle.setText(BelieveManager.getI18nUtil().get("font.more.myself"));

        // 添加分组
        // G01
        ListItem G01 = new ListItem("G01", BelieveManager.getI18nUtil().get("personal.information"),true);
        // Group headers use the codes G01 to G04, which have no controller; ListItemCell renders
        // them disabled.
        settingItems.add(G01);
        ListItem G01_Set01 = new ListItem("PersonalProfilePanel", BelieveManager.getI18nUtil().get("personal.file"),false);
        settingItems.add(G01_Set01);
        ListItem G01_Set02 = new ListItem("AccountAndSecurityPanel", BelieveManager.getI18nUtil().get("setting.account.and.security"),false);
        settingItems.add(G01_Set02);
        ListItem G01_Set03 = new ListItem("PrivacySettingsPanel", BelieveManager.getI18nUtil().get("privacy.setting"),false);
        settingItems.add(G01_Set03);
        // G02
        ListItem G02 = new ListItem("G02", BelieveManager.getI18nUtil().get("backup.record"), true);
        settingItems.add(G02);
        ListItem G02_Set01 = new ListItem("ChatBackUpInfoPanel", BelieveManager.getI18nUtil().get("backup.and.restore"), false);
        settingItems.add(G02_Set01);
        // G03
        ListItem G03 = new ListItem("G03", BelieveManager.getI18nUtil().get("app.Information"), true);
        settingItems.add(G03);
        ListItem G03_Set01 = new ListItem("GeneralSettingsPanel", BelieveManager.getI18nUtil().get("common.settings"), false);
        settingItems.add(G03_Set01);
        ListItem G03_Set02 = new ListItem("NoticeSettingsPanel", BelieveManager.getI18nUtil().get("reminders.and.notifications"), false);
        settingItems.add(G03_Set02);
        ListItem G03_Set04 = new ListItem("SipPhoneSettingsPanel", BelieveManager.getI18nUtil().get("sip.call.settings"), false);
        settingItems.add(G03_Set04);
        // Entries inside G03 keep insertion order, so the optional AI and consent entries sit
        // between SIP settings and About.
        if (AiFeatureGate.isEnabled()) {
            ListItem G03_Set06 = new ListItem("AiWritingSettingsPanel", BelieveManager.getI18nUtil().get("ai.setting.title"), false);
            settingItems.add(G03_Set06);
        }
        if (shouldShowFoxGptPrivacyConsentPanel()) {
            ListItem G03_Set05 = new ListItem("FoxGptPrivacyConsentPanel",
                    BelieveManager.getI18nUtil().get("foxgpt.privacy.consent.title"), false);
            settingItems.add(G03_Set05);
        }
        ListItem G03_Set03 = new ListItem("AboutApplicationPanel", BelieveManager.getI18nUtil().get("about.app"), false);
        settingItems.add(G03_Set03);
        // G04
        ListItem G04 = new ListItem("G04", BelieveManager.getI18nUtil().get("menu.more"), true);
        settingItems.add(G04);
        ListItem G04_Set01 = new ListItem("MyCollectionPanel", BelieveManager.getI18nUtil().get("my.collection"), false);
        settingItems.add(G04_Set01);
        // This code has no controllerMap mapping; ListItemCell opens the feedback page in a
        // browser instead of loading a panel.
        ListItem G04_Set02 = new ListItem("MyQuestionInfoPanel",BelieveManager.getI18nUtil().get("my.issue.report"), false);  //我的问题反馈
        settingItems.add(G04_Set02);
        ListItem G04_Set03 = new ListItem("HelpAndReplyInfoPanel",BelieveManager.getI18nUtil().get("help.and.reply"), false);  //帮助与回复
        settingItems.add(G04_Set03);
        if (DeveloperOptionsSettings.isDeveloperModeEnabled()) {
            ListItem G04_Set04 = new ListItem("DeveloperOptionsPanel",
                    BelieveManager.getI18nUtil().get("developer.options.title"), false);
            settingItems.add(G04_Set04);
        }

        // 设置初始数据
        settingListView.setItems(settingItems);
    }

    /**
     * Reads the cached app function configuration. Both conditions must hold, so the plugin flag
     * alone never shows the entry.
     */
    static boolean shouldShowFoxGptPrivacyConsentPanel() {
        // FoxGPT 隐私协议入口不能脱离 AI 总开关单独露出。
        return AiFeatureGate.isEnabled()
                && AppFunctionConfigUtil.isFunctionEnabled(FOXGPT_PLUGIN_FUNCTION_ID);
    }

    /**
     * Same rule, evaluated against a given function list instead of the cache.
     */
    static boolean shouldShowFoxGptPrivacyConsentPanel(JsonArray appFunctionList) {
        // 读取接口响应时复用同一规则，避免 AI 总开关关闭后仍显示 FoxGPT 隐私入口。
        return AiFeatureGate.isEnabled(appFunctionList)
                && AppFunctionConfigUtil.isFunctionEnabled(appFunctionList, FOXGPT_PLUGIN_FUNCTION_ID);
    }

    /**
     * Entry model: code is the fixed identity used for lookups, controllers and text keys, and
     * title is mutable so a language change can update it in place.
     */
    public static class ListItem {
        private final String code;   // 标识
        private String title; // 标题文本
        private final boolean isGroup; // 是否为分组标题

        // 构造方法
        public ListItem(String code, String title, boolean isGroup) {
            this.code = code;
            this.title = title;
            this.isGroup = isGroup;
        }

        // Getter 方法
        public String getCode() {
            return code;
        }
        public void setTitle(String title) {
            this.title = title;
        }
        public String getTitle() {
            return title;
        }
        public boolean isGroup() {
            return isGroup;
        }
    }

    // 自定义单元格
    private class ListItemCell extends ListCell<ListItem> {
        /**
         * Each cell builds its row (title, stretching spacer, arrow) once and reuses it as the
         * ListView recycles the cell for different entries.
         */
        private final HBox content;
        private final Label titleLabel;
        private final Polygon arrowShape;
        private final Region spacer;

        public ListItemCell() {
            this.content = new HBox();
            this.titleLabel = new Label();
            titleLabel.getStyleClass().add("setting-title");

            // 创建三角箭头
            this.arrowShape = new Polygon();
            // Triangle 6 wide and 8 tall with its tip at (6, 4), so it points right; updateItem
            // shows it only for normal entries.
            arrowShape.getPoints().addAll(
                    0.0, 0.0,
                    6.0, 4.0,
                    0.0, 8.0
            );
            arrowShape.setFill(Color.GRAY);
            arrowShape.setVisible(false);
            arrowShape.getStyleClass().add("setting-chevron");

            this.spacer = new Region();
            // The spacer takes all free width, which pushes the arrow to the right edge.
            HBox.setHgrow(spacer, Priority.ALWAYS);

            // 设置内容
            content.setAlignment(Pos.CENTER_LEFT);
            content.getChildren().addAll(titleLabel, spacer, arrowShape);
            content.getStyleClass().add("setting-row");

            // 添加CSS类
            getStyleClass().add("setting-item");

            // 处理用户点击
            this.setOnMouseClicked(event -> {
                // 只有当列表项不为空且不是分组时执行
                if (!isEmpty() && getItem() != null && !getItem().isGroup()) {
                    // The feedback entry is selected but neither stored in selectedListItem nor
                    // shown on the right. It only opens the feedback page, so the previous panel
                    // stays visible.
                    if ("MyQuestionInfoPanel".equals(getItem().getCode())) {
                        getListView().getSelectionModel().select(getIndex());  //选中点击
                        getMyQuestionInfoPanel();
                    } else {
                        getListView().getSelectionModel().select(getIndex());  //选中点击
                        selectedListItem = getItem();
                        updateRightPane(selectedListItem);
                    }
                }
            });
        }

        /**
         * Cells are recycled between group and normal entries, so the previous item's style
         * classes are removed first. Otherwise a reused cell could carry both group-cell and
         * normal-cell.
         */
        @Override
        protected void updateItem(ListItem item, boolean empty) {
            super.updateItem(item, empty);
            getStyleClass().removeAll("group-cell", "normal-cell");

            // Empty cells reset their interaction state, so a cell that last showed a disabled
            // group header becomes usable again.
            if (empty || item == null) {
                setText(null);
                setGraphic(null);
                setDisable(false);
                setMouseTransparent(false);
                setCursor(Cursor.DEFAULT);
            } else {
                titleLabel.setText(item.getTitle());
                content.getStyleClass().removeAll("setting-group-row", "setting-action-row");

                if (item.isGroup()) {
                    // 分组标题样式
                    arrowShape.setVisible(false); // 分组行不显示箭头
                    titleLabel.getStyleClass().setAll("setting-title", "setting-group-title");
                    content.getStyleClass().add("setting-group-row");
                    // Group cells are disabled next, so they take no mouse clicks and the click
                    // handler never selects them.
                    getStyleClass().add("group-cell");

                    // 禁止选择和交互
                    setDisable(true);
                    setMouseTransparent(false);
                    setCursor(Cursor.DEFAULT);
                } else {
                    // 普通列表项样式
                    setDisable(false);
                    setMouseTransparent(false);
                    setCursor(Cursor.HAND);
                    arrowShape.setVisible(true); // 显示箭头
                    titleLabel.getStyleClass().setAll("setting-title", "setting-normal-item");
                    content.getStyleClass().add("setting-action-row");

                    getStyleClass().add("normal-cell");
                }

                setGraphic(content);
            }
        }

        /**
         * Mirrors ListView selection into the list-cell-selected style class for the stylesheets.
         */
        @Override
        public void updateSelected(boolean selected) {
            super.updateSelected(selected);
            if (selected) {
                this.getStyleClass().add("list-cell-selected");
            } else {
                this.getStyleClass().remove("list-cell-selected");
            }
        }
    }

    /**
     * A loaded panel: its root node, the controller from the FXML loader, and the load policy that
     * decides caching and disposal. The code is both the cache key and the controllerMap key used
     * to pick CSS.
     */
    private static final class LoadedSettingsPanel {
        private final String code;
        private final Parent root;
        private final Object controller;
        private final SettingsPanelCatalog.LoadPolicy policy;

        private LoadedSettingsPanel(String code, Parent root, Object controller, SettingsPanelCatalog.LoadPolicy policy) {
            this.code = code;
            this.root = root;
            this.controller = controller;
            this.policy = policy;
        }
    }

    // 控制器映射
    private static final Map<String, Class<?>> controllerMap = new HashMap<>();
    static {
        // Entry codes that have a panel. Codes missing here (group headers and the feedback entry)
        // get a controller-missing label in updateRightPane. The controller class also decides the
        // FXML and CSS resource paths.
        controllerMap.put("PersonalProfilePanel", PersonalProfilePanelController.class);
        controllerMap.put("AccountAndSecurityPanel", AccountAndSecurityPanelController.class);
        controllerMap.put("PrivacySettingsPanel", PrivacySettingsPanelController.class);
        controllerMap.put("ChatBackUpInfoPanel", ChatBackUpInfoPanelController.class);
        controllerMap.put("GeneralSettingsPanel", GeneralSettingsPanelController.class);
        controllerMap.put("NoticeSettingsPanel", NoticeSettingsPanelController.class);
        controllerMap.put("SipPhoneSettingsPanel", SipPhoneSettingsPanelController.class);
        controllerMap.put("AiWritingSettingsPanel", AiWritingSettingsPanelController.class);
        controllerMap.put("FoxGptPrivacyConsentPanel", FoxGptPrivacyConsentPanelController.class);
        controllerMap.put("AboutApplicationPanel", AboutApplicationPanelController.class);
        controllerMap.put("MyCollectionPanel", MyCollectionPanelController.class);
        controllerMap.put("HelpAndReplyInfoPanel", HelpAndReplyInfoPanelController.class);
        controllerMap.put("DeveloperOptionsPanel", DeveloperOptionsPanelController.class);
    }

    // 加载FXML文件的方法
    public Parent loadFXML(Class<?> controllerClass) {
        // Loads a panel outside navigation, under code adhoc with the RECREATE policy. The result
        // is neither cached nor made current, so the caller owns it. Any failure, a null class
        // included, yields a load-failed label instead of an exception.
        String controllerName = controllerClass == null ? "Unknown" : controllerClass.getSimpleName();
        try {
            LoadedSettingsPanel panel = loadPanel("adhoc", controllerClass, SettingsPanelCatalog.LoadPolicy.RECREATE);
            return panel.root;
        } catch (Exception e) {
            logger.error("[SettingsNavigation] loadFXML failed controller={}",
                    controllerClass == null ? "null" : controllerClass.getName(), e);
            return new Label(BelieveManager.getI18nUtil().get("panel.load.failed"));
        }
    }

    /**
     * The central navigation step. The entry is remembered first, even when the page is inactive
     * or the pane is missing, so a later activation shows it. Each step is timed with nanoTime and
     * logged at the end.
     */
    private void updateRightPane(ListItem item) {
        if (item == null || disposed) {
            return;
        }
        selectedListItem = item;
        if (rightPane == null || !pageActive) {
            return;
        }

        try {
            long startedAt = System.nanoTime();
            // Taking a new generation here makes any older pending attach stale.
            int generation = ++rightPaneNavigationGeneration;
            panelNavigationCount++;
            long closeStartedAt = System.nanoTime();
            // Browser content in the main window is closed before a native panel is shown; the
            // reason tag carries the entry code.
            closeJcefContentForSettingsNavigation("settings_panel_" + item.getCode());
            long closeElapsedMs = elapsedMillis(closeStartedAt);

            long layoutStartedAt = System.nanoTime();
            restoreRightPaneLayout();
            long layoutElapsedMs = elapsedMillis(layoutStartedAt);
            String code = item.getCode();
            Class<?> controllerClass = controllerMap.get(code);
            // Group headers and unmapped codes end here, with a message followed by the code.
            if (controllerClass == null) {
                rightPane.getChildren().setAll(new Label(BelieveManager.getI18nUtil().get("ui.controller.missing") + code));
                applySettingsFontStackByLanguage();
                return;
            }

            SettingsPanelCatalog.LoadPolicy policy = SettingsPanelCatalog.policyFor(code);
            // Only CACHEABLE panels can hit the cache; every other policy loads its FXML on each
            // navigation.
            boolean cacheHit = policy == SettingsPanelCatalog.LoadPolicy.CACHEABLE && panelCache.containsKey(code);
            // Choosing the entry already on screen only reapplies theme CSS and fonts. Nothing is
            // reloaded or deactivated, and it is logged as a cache hit with zero load and attach
            // times.
            if (currentPanel != null
                    && code.equals(currentPanel.code)
                    && rightPane.getChildren().contains(currentPanel.root)) {
                applyPanelPresentation(currentPanel);
                logNavigationTiming(code, policy, true, elapsedMillis(startedAt), closeElapsedMs,
                        layoutElapsedMs, 0L, 0L, 0L, 0L);
                return;
            }

            // The previous panel gets its deactivation callback and is detached before the new one
            // is loaded; a RECREATE one is also disposed.
            deactivateCurrentPanel(false);
            long fxmlStartedAt = System.nanoTime();
            LoadedSettingsPanel panel = cacheHit
                    ? panelCache.get(code)
                    : loadPanel(code, controllerClass, policy);
            // Load time stays zero on a cache hit, since no FXML was read.
            long fxmlElapsedMs = cacheHit ? 0L : elapsedMillis(fxmlStartedAt);
            // putIfAbsent keeps the existing cache entry; on a hit, the panel already is that
            // entry.
            if (policy == SettingsPanelCatalog.LoadPolicy.CACHEABLE) {
                panelCache.putIfAbsent(code, panel);
            }
            currentPanel = panel;

            // The array holds the CSS, attach and font times in that order; all are zero when the
            // attach was skipped.
            long[] attachMetrics = attachPanel(panel, generation);

            logNavigationTiming(code, policy, cacheHit, elapsedMillis(startedAt), closeElapsedMs,
                    layoutElapsedMs, fxmlElapsedMs, attachMetrics[0], attachMetrics[1], attachMetrics[2]);

        } catch (Exception e) {
            // Any failure while loading or attaching replaces the pane with a load-failed label.
            logger.error("[SettingsNavigation] updateRightPane failed panel={}", item == null ? "null" : item.getCode(), e);
            rightPane.getChildren().setAll(new Label(BelieveManager.getI18nUtil().get("panel.load.failed")));
            applySettingsFontStackByLanguage();
        }
    }

    /**
     * The FXML path is derived from the controller class. For example,
     * com.zentaria.f914.settings.aboutapplication.AboutApplicationPanelController resolves to
     * "/settings/aboutapplication/AboutApplicationPanel.fxml". The FXML must sit next to that path
     * and be named after the controller minus "Controller".
     */
    private LoadedSettingsPanel loadPanel(String code, Class<?> controllerClass,
                                          SettingsPanelCatalog.LoadPolicy policy) throws Exception {
        // Example: AboutApplicationPanelController gives AboutApplicationPanel.fxml. replace
        // removes every occurrence of Controller in the simple name, not only the suffix.
        String controllerName = controllerClass.getSimpleName();
        String fxmlName = controllerName.replace("Controller", "") + ".fxml";

        String packagePath = controllerClass.getPackageName()
                .replace("com.zentaria.f914", "")
                .replace('.', '/');
        String fxmlPath = packagePath + "/" + fxmlName;
        URL resource = getClass().getResource(fxmlPath);

        // A missing file surfaces as an exception; both callers turn it into a load-failed label.
        if (resource == null) {
            throw new IllegalStateException("FXML resource not found: " + fxmlPath);
        }

        logger.info("[SettingsNavigation] load panel={} policy={} fxmlPath={}", code, policy, fxmlPath);
        LocalizedFxmlLoader loader = new LocalizedFxmlLoader(resource);
        Parent root = loader.load();
        // Counted only after a successful load, so the count reflects real FXML loads.
        panelFxmlLoadCount++;
        return new LoadedSettingsPanel(code, root, loader.getController(), policy);
    }

    /**
     * Refused, with zeros returned, when the page is inactive, disposed or a newer navigation
     * generation exists. Theme CSS is reapplied on every attach because the theme listener only
     * restyles the pane on screen, so a cached panel may have been built under another theme.
     */
    private long[] attachPanel(LoadedSettingsPanel panel, int generation) {
        if (panel == null || rightPane == null || !pageActive || disposed || generation != rightPaneNavigationGeneration) {
            logger.info("[SettingsNavigation] attach skipped panel={} generation={} activeGeneration={} pageActive={} disposed={}",
                    panel == null ? "null" : panel.code, generation, rightPaneNavigationGeneration,
                    pageActive, disposed);
            return new long[]{0L, 0L, 0L};
        }

        Class<?> controllerClass = controllerMap.get(panel.code);
        long cssStartedAt = System.nanoTime();
        applyCssToPane(panel.root, controllerClass, normalizeTheme(BelieveManager.getSessionManager().getStyleMode()));
        long cssElapsedMs = elapsedMillis(cssStartedAt);

        long attachStartedAt = System.nanoTime();
        // setAll replaces whatever the pane held, including a node put there by addPanel.
        rightPane.getChildren().setAll(panel.root);
        // Controllers that implement SettingsPanelLifecycle learn the lifecycle generation in
        // which they were shown.
        if (panel.controller instanceof SettingsPanelLifecycle lifecycle) {
            lifecycle.onSettingsPanelActivated(lifecycleGeneration);
        }
        // A cached profile panel may have been filled before the session's profile was refreshed.
        if (panel.controller instanceof PersonalProfilePanelController profile) {
            profile.setPersonalProfile();
        }
        long attachElapsedMs = elapsedMillis(attachStartedAt);

        long fontStartedAt = System.nanoTime();
        applySettingsFontStackToContent(panel.root);
        long fontElapsedMs = elapsedMillis(fontStartedAt);

        return new long[]{cssElapsedMs, attachElapsedMs, fontElapsedMs};
    }

    /**
     * Used when the panel already on screen is chosen again; only theme and fonts are refreshed.
     */
    private void applyPanelPresentation(LoadedSettingsPanel panel) {
        if (panel == null) {
            return;
        }
        applyCssToPane(
                panel.root,
                controllerMap.get(panel.code),
                normalizeTheme(BelieveManager.getSessionManager().getStyleMode())
        );
        applySettingsFontStackToContent(panel.root);
    }

    /**
     * Calls the deactivation callback and detaches the root, then disposes the panel when asked or
     * when its policy is RECREATE. Other panels stay current so they can be reattached.
     */
    private void deactivateCurrentPanel(boolean disposeAll) {
        LoadedSettingsPanel panel = currentPanel;
        if (panel == null) {
            return;
        }
        if (panel.controller instanceof SettingsPanelLifecycle lifecycle) {
            lifecycle.onSettingsPanelDeactivated();
        }
        if (rightPane != null) {
            rightPane.getChildren().remove(panel.root);
        }
        if (disposeAll || panel.policy == SettingsPanelCatalog.LoadPolicy.RECREATE) {
            disposePanel(panel);
            if (currentPanel == panel) {
                currentPanel = null;
            }
        }
    }

    /**
     * Only controllers that implement SettingsPanelLifecycle get a dispose callback; the others
     * are simply dropped.
     */
    private void disposePanel(LoadedSettingsPanel panel) {
        if (panel == null) {
            return;
        }
        if (panel.controller instanceof SettingsPanelLifecycle lifecycle) {
            lifecycle.disposeSettingsPanel();
        }
    }

    private long elapsedMillis(long startedAtNanos) {
        // Integer division truncates: 2,999,999 ns gives 2 ms.
        return (System.nanoTime() - startedAtNanos) / 1_000_000L;
    }

    /**
     * Logs one line per navigation with the step times; both counters are cumulative for this
     * controller.
     */
    private void logNavigationTiming(String code, SettingsPanelCatalog.LoadPolicy policy,
                                     boolean cacheHit, long totalMs, long closeMs,
                                     long layoutMs, long fxmlMs, long cssMs,
                                     long attachMs, long fontMs) {
        logger.info("[SettingsNavigation] panel={} policy={} cacheHit={} navigationCount={} actualFxmlLoadCount={} legacyExpectedFxmlLoadCount={} totalMs={} closeMs={} layoutMs={} fxmlMs={} cssMs={} attachMs={} fontMs={}",
                code, policy, cacheHit, panelNavigationCount, panelFxmlLoadCount, panelNavigationCount, totalMs,
                closeMs, layoutMs, fxmlMs, cssMs, attachMs, fontMs);
    }

    /**
     * Always deferred with runLater, even on the FX thread, so it runs after the current event. AI
     * and translation panels are refused while the AI gate is off, and a code that matches no
     * entry changes nothing.
     */
    public void navigateTo(String panelCode) {
        Platform.runLater(() -> {
            if (!AiFeatureGate.isEnabled()
                    && ("AiWritingSettingsPanel".equals(panelCode) || "TranslationSettingsPanel".equals(panelCode))) {
                // AI 关闭后不允许导航到 AI 设置。
                logger.info("[AI_FEATURE_GATE] settings navigation blocked panel={}", panelCode);
                return;
            }
            // Translation settings have no list entry of their own; they are shown inside the
            // general settings panel.
            if ("TranslationSettingsPanel".equals(panelCode)) {
                navigateToTranslationSettings();
                return;
            }
            for (int i = 0; i < settingItems.size(); i++) {
                ListItem item = settingItems.get(i);

                if (panelCode.equals(item.getCode())) {
                    settingListView.getSelectionModel().select(i);
                    updateRightPane(item);
                    break;
                }
            }
        });
    }

    /**
     * Selects and shows general settings, then asks its controller to show the translation
     * sub-panel. That needs the panel to be current, which updateRightPane only ensures while the
     * page is active.
     */
    private void navigateToTranslationSettings() {
        if (rightPane == null) {
            return;
        }
        ListItem generalSettingsItem = null;
        for (int i = 0; i < settingItems.size(); i++) {
            ListItem item = settingItems.get(i);
            if ("GeneralSettingsPanel".equals(item.getCode())) {
                settingListView.getSelectionModel().select(i);
                generalSettingsItem = item;
                break;
            }
        }
        if (generalSettingsItem == null) {
            return;
        }
        updateRightPane(generalSettingsItem);
        // If no general settings panel is current after the navigation, the pattern match fails
        // and the sub-panel is not shown.
        if (currentPanel != null && currentPanel.controller instanceof GeneralSettingsPanelController controller) {
            controller.showContentTranPanel();
        }
    }

    /**
     * Shows any node centred in the right pane without touching currentPanel; rightPane must
     * already be set. Because currentPanel's root is then no longer in the pane, choosing that
     * entry again reattaches it instead of taking the same-panel shortcut.
     */
    public void addPanel(Node panel) {
        closeJcefContentForSettingsNavigation("settings_add_panel");
        restoreRightPaneLayout();
        rightPane.getChildren().setAll(panel);
        StackPane.setAlignment(panel, Pos.CENTER);
        applySettingsFontStackByLanguage();
    }

    private void closeJcefContentForSettingsNavigation(String reason) {
        MainWindowsController controller = BelieveManager.getSessionManager().getMainWindowsController();
        if (controller != null) {
            controller.closeBrowserContentForNativeNavigation(reason);
        }
    }

    /**
     * Opens the feedback page in the system browser instead of a panel. The language is appended
     * as a query parameter, so the base URL must already carry a query string; with language en
     * the suffix is &lang=en. Without desktop browse support nothing happens.
     */
    public void getMyQuestionInfoPanel() {
        String url = ConfigSetJni.getFeedbackURl();
        url += "&lang=" + BelieveManager.getSessionManager().getCurApiLanguage();
        try {
            if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
                BrowserUtils.openLink(url);
            }
        } catch (Exception e) {
            logger.error("[SettingsNavigation] open feedback url failed", e);
        }
    }

    /**
     * Restyles only the node on screen. The list selection, or the remembered entry when the
     * selection is empty, decides which panel CSS is loaded.
     */
    private void applyThemeToCurrentPane(String newTheme) {
        if (rightPane == null || rightPane.getChildren().isEmpty()) {
            return;
        }

        // Only the first child is restyled; addPanel and attachPanel each leave a single child.
        Node node = rightPane.getChildren().get(0);
        ListItem selectedItem = settingListView.getSelectionModel().getSelectedItem();

        // 兜底：某些场景下 ListView 的选中项可能为 null（例如重设 items 后），使用最近一次选中的 item
        if (selectedItem == null) {
            selectedItem = selectedListItem;
        }

        if (selectedItem != null && node instanceof Parent) {
            Parent currentPane = (Parent) node;
            Class<?> controllerClass = controllerMap.get(selectedItem.getCode());

            // 应用新主题的CSS
            applyCssToPane(currentPane, controllerClass, newTheme);
            applyIconsToPane(currentPane, newTheme);
            applySettingsFontStackByLanguage();
        }
    }

    /**
     * Rebuilds the pane's stylesheet list from scratch: the panel's own CSS next to its FXML, plus
     * the shared settings base for every panel except general settings. Example:
     * AboutApplicationPanelController with the dark theme gives
     * /settings/aboutapplication/AboutApplicationPanel-dark.css, then
     * /settings/settings-base-dark.css. Missing files are skipped silently.
     */
    private void applyCssToPane(Parent pane, Class<?> controllerClass, String newTheme) {
        if (pane == null || controllerClass == null) {
            return;
        }
        String theme = normalizeTheme(newTheme);
        // 主题切换时先清理旧样式，避免 dark/light 规则叠加导致视觉残留。
        pane.getStylesheets().clear();
        pane.getStyleClass().remove("settings-shared");

        boolean useSharedSettingsBase = controllerClass != GeneralSettingsPanelController.class;
        if (useSharedSettingsBase && !pane.getStyleClass().contains("settings-shared")) {
            pane.getStyleClass().add("settings-shared");
        }

        try {
            String cssName = controllerClass.getSimpleName().replace("Controller", "")
                    + ("dark".equals(theme) ? "-dark.css" : ".css");
            String packagePath = controllerClass.getPackageName().replace("com.zentaria.f914", "").replace('.', '/');
            // Makes the path absolute, so getResource resolves it from the classpath root rather
            // than from the controller's package.
            if (!packagePath.startsWith("/")) {
                packagePath = "/" + packagePath;
            }
            String cssPath = packagePath + "/" + cssName;

            URL cssUrl = controllerClass.getResource(cssPath);
            if (cssUrl != null) {
                pane.getStylesheets().add(cssUrl.toExternalForm());
            }
            if (useSharedSettingsBase) {
                String sharedCss = "dark".equals(theme)
                        ? "/settings/settings-base-dark.css"
                        : "/settings/settings-base.css";
                URL sharedCssUrl = SettingController.class.getResource(sharedCss);
                if (sharedCssUrl != null) {
                    pane.getStylesheets().add(sharedCssUrl.toExternalForm());
                }
            }
        } catch (Exception e) {
            logger.warn("[SettingsNavigation] apply css failed controller={} theme={}",
                    controllerClass == null ? "null" : controllerClass.getName(), theme, e);
        }
    }

    /**
     * Swaps the image of every ImageView with style class chevron-icon to the arrow for the theme;
     * other node types with that class are left alone.
     */
    private void applyIconsToPane(Parent pane, String theme) {
        String normalizedTheme = normalizeTheme(theme);
        // 按主题切换箭头图标资源。
        pane.lookupAll(".chevron-icon").forEach(node -> {
            if (node instanceof ImageView iv) {
                String path = "dark".equals(normalizedTheme)
                        ? "/images/dark/chevronRight.png"
                        : "/images/chevronRight.png";
                // A new Image is read from the resource for each matching node.
                iv.setImage(new Image(getClass().getResourceAsStream(path)));
            }
        });
    }

    /**
     * Anything other than dark, with case ignored, becomes light; null also gives light.
     */
    private String normalizeTheme(String theme) {
        return "dark".equalsIgnoreCase(theme) ? "dark" : "light";
    }

    /**
     * Merges the language font stack into the inline style of the title, the list, the list's
     * parent and the right pane, and pushes it down to their text nodes. It posts itself to the FX
     * thread when called from elsewhere.
     */
    private void applySettingsFontStackByLanguage() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::applySettingsFontStackByLanguage);
            return;
        }
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            if (settingTitle != null) {
                settingTitle.setStyle(FontManager.mergeFontStyle(settingTitle.getStyle(), fontStack));
            }
            if (settingListView != null) {
                settingListView.setStyle(FontManager.mergeFontStyle(settingListView.getStyle(), fontStack));
                FontManager.applyFontFamilyToTextNodes(settingListView, fontStack);
                Node listContainer = settingListView.getParent();
                if (listContainer != null) {
                    listContainer.setStyle(FontManager.mergeFontStyle(listContainer.getStyle(), fontStack));
                    FontManager.applyFontFamilyToTextNodes(listContainer, fontStack);
                }
            }
            if (rightPane != null) {
                rightPane.setStyle(FontManager.mergeFontStyle(rightPane.getStyle(), fontStack));
                FontManager.applyFontFamilyToTextNodes(rightPane, fontStack);
            }
        } catch (Exception ex) {
            logger.warn("[SettingFont] apply language font stack failed", ex);
        }
    }

    /**
     * Lighter variant for a newly attached panel: it updates the right pane's inline style and
     * only the text nodes inside the given content.
     */
    private void applySettingsFontStackToContent(Node content) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> applySettingsFontStackToContent(content));
            return;
        }
        try {
            String fontStack = FontManager.getFontStackForLanguage(resolveCurrentLanguageCode());
            if (rightPane != null) {
                rightPane.setStyle(FontManager.mergeFontStyle(rightPane.getStyle(), fontStack));
            }
            FontManager.applyFontFamilyToTextNodes(content, fontStack);
        } catch (Exception ex) {
            logger.warn("[SettingFont] apply loaded pane font stack failed", ex);
        }
    }

    /**
     * Normalised code for FontManager: trimmed and lower-cased with ROOT, so the result does not
     * depend on the default locale. Null becomes an empty string.
     */
    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Text keys per entry code, matching those used in populateData. An entry whose code is
     * missing here keeps its old title after a language change, so both must be updated together.
     */
    private static final Map<String, String> itemTextKeys = new HashMap<>();
    static {
        itemTextKeys.put("G01", "personal.information");
        itemTextKeys.put("PersonalProfilePanel", "personal.file");
        itemTextKeys.put("AccountAndSecurityPanel", "setting.account.and.security");
        itemTextKeys.put("PrivacySettingsPanel", "privacy.setting");
        itemTextKeys.put("G02", "backup.record");
        itemTextKeys.put("ChatBackUpInfoPanel", "backup.and.restore");
        itemTextKeys.put("G03", "app.Information");
        itemTextKeys.put("GeneralSettingsPanel", "common.settings");
        itemTextKeys.put("NoticeSettingsPanel", "reminders.and.notifications");
        itemTextKeys.put("SipPhoneSettingsPanel", "sip.call.settings");
        itemTextKeys.put("AiWritingSettingsPanel", "ai.setting.title");
        itemTextKeys.put("FoxGptPrivacyConsentPanel", "foxgpt.privacy.consent.title");
        itemTextKeys.put("AboutApplicationPanel", "about.app");
        itemTextKeys.put("G04", "menu.more");
        itemTextKeys.put("MyCollectionPanel", "my.collection");
        itemTextKeys.put("MyQuestionInfoPanel", "my.issue.report");
        itemTextKeys.put("HelpAndReplyInfoPanel", "help.and.reply");
        itemTextKeys.put("DeveloperOptionsPanel", "developer.options.title");
    }
    /**
     * Reads every title again from the I18n util instead of using the passed code. Installing a
     * new cell factory makes the ListView create new cells, and refresh then redraws them with the
     * updated titles.
     */
    private void applyLanguageChanged(String newLanguageCode) {
        // Title
        settingTitle.setText(BelieveManager.getI18nUtil().get("font.more.myself"));
        // ListItem titles
        for (ListItem item : settingItems) {
            String textKey = itemTextKeys.get(item.getCode());
            if (textKey != null) {
                item.setTitle(BelieveManager.getI18nUtil().get(textKey));
            }
        }
        // Force ListView cells to re-render with updated text (works for initial language apply too)
        settingListView.setCellFactory(listView -> new ListItemCell());
        settingListView.refresh();
        applySettingsFontStackByLanguage();
    }

    /**
     * Rebuilds the list and finds the remembered entry again by code, because populateData
     * replaces all ListItem objects. The right pane is left as it is.
     */
    private void refreshSipFeatureItems(boolean enabled) {
        String previousCode = selectedListItem != null ? selectedListItem.getCode() : null;
        populateData();
        if (previousCode != null) {
            selectedListItem = findItemByCode(previousCode);
        }
        settingListView.refresh();
        applySettingsFontStackByLanguage();
    }

    /**
     * When developer mode is turned off while its panel is the remembered entry, falls back to the
     * About panel and shows it. Otherwise it just finds the remembered entry again by code.
     */
    private void refreshDeveloperOptionsItems(boolean enabled) {
        String previousCode = selectedListItem != null ? selectedListItem.getCode() : null;
        populateData();

        if (!enabled && "DeveloperOptionsPanel".equals(previousCode)) {
            ListItem aboutItem = findItemByCode("AboutApplicationPanel");
            if (aboutItem != null) {
                selectedListItem = aboutItem;
                settingListView.getSelectionModel().select(aboutItem);
                updateRightPane(aboutItem);
            }
        } else if (previousCode != null) {
            selectedListItem = findItemByCode(previousCode);
        }

        settingListView.refresh();
        applySettingsFontStackByLanguage();
    }

    /**
     * Callable from any thread. Compares the list with the cached AI gate and consent rule, and
     * rebuilds only on a mismatch.
     */
    public void refreshFoxGptPrivacyConsentItemFromAppFunctionCache() {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(this::refreshFoxGptPrivacyConsentItemFromAppFunctionCache);
            return;
        }
        refreshAiFeatureItems(AiFeatureGate.isEnabled(), shouldShowFoxGptPrivacyConsentPanel());
    }

    /**
     * The flags only decide whether a rebuild is needed and what is logged; populateData reads the
     * gates again itself. Example: the AI gate turns off while AiWritingSettingsPanel is
     * remembered. The AI entry is shown but aiEnabled is false, so the list is rebuilt, the entry
     * is gone, and general settings is selected and shown.
     */
    private void refreshAiFeatureItems(boolean aiEnabled, boolean shouldShowFoxGptPrivacy) {
        if (settingListView == null) {
            return;
        }
        boolean aiSettingsShown = findItemByCode("AiWritingSettingsPanel") != null;
        boolean foxGptPrivacyShown = findItemByCode("FoxGptPrivacyConsentPanel") != null;
        // Nothing to do when both optional entries already match the wanted state, which leaves
        // the selection and the panel untouched.
        if (aiSettingsShown == aiEnabled && foxGptPrivacyShown == shouldShowFoxGptPrivacy) {
            return;
        }

        String previousCode = selectedListItem != null ? selectedListItem.getCode() : null;
        populateData();
        // Found again by code because the rebuild replaced the objects; null when that entry was
        // removed.
        selectedListItem = previousCode == null ? null : findItemByCode(previousCode);

        if (selectedListItem == null) {
            // 当前页被 AI 开关动态隐藏时，退回常用设置，避免右侧仍显示已被移除的 AI 面板。
            if (previousCode != null) {
                selectedListItem = findItemByCode("GeneralSettingsPanel");
                if (selectedListItem != null) {
                    settingListView.getSelectionModel().select(selectedListItem);
                    updateRightPane(selectedListItem);
                }
            }
        }

        settingListView.refresh();
        applySettingsFontStackByLanguage();
        logger.info("[AI_FEATURE_GATE] settings entries refreshed aiSettingsVisible={} foxGptPrivacyVisible={}",
                aiEnabled,
                shouldShowFoxGptPrivacy);
    }

    /**
     * Returns the first entry with that code, or null for a null code or when no entry matches.
     */
    private ListItem findItemByCode(String code) {
        if (code == null) {
            return null;
        }
        return settingItems.stream()
                .filter(item -> code.equals(item.getCode()))
                .findFirst()
                .orElse(null);
    }

}
