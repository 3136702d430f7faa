package com.zentaria.f914.messages;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.ThemeEventBus;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.util.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    // 群公告横幅
    @FXML private HBox groupAnnouncementBanner;
    @FXML private Label groupAnnouncementLabel;
    @FXML private ImageView groupAnnouncementExpandIcon;

    @FXML private BorderPane rootPane;
    @FXML private ListView<MessageBubble> messageList;
    @FXML private TextArea inputArea;
    @FXML private Button emojiButton;
    @FXML private Button attachButton;
    @FXML private Button micButton;
    @FXML private Button sendButton;
    @FXML private Button inputModeMenuToggleButton;

    // 搜索图标
    @FXML private ImageView searchIcon;

    // 渠道主页入口图标
    @FXML private ImageView channelHomeIcon;

    // ========== 渠道消息模块：底部 TAB 菜单 + 独立内容区域 ==========
    /** 底部 TAB 菜单容器 */
    @FXML private VBox channelTabMenuContainer;
    @FXML private ScrollPane channelTabMenuScroll;
    @FXML private HBox channelTabMenuBox;
    /** 渠道独立内容区域 */
    @FXML private VBox channelContentContainer;
    @FXML private FlowPane channelContentBox;

    // ========== 底部模式切换菜单 ==========
    /** 输入区域容器 */
    @FXML private VBox inputAreaContainer;

    /** 菜单/输入模式切换按钮 */
    @FXML private Button channelInputToggleButton;
    /** 菜单模式按钮 */
    @FXML private Button menuModeButton;
    /** 输入模式按钮 */
    @FXML private Button keyboardModeButton;
    @FXML private HBox bottomModeBar;


    /** 渠道 Tab/输入模式：true=输入模式（显示输入框），false=菜单模式（显示TAB菜单） */
    private boolean channelInputMode = false;

    /** 当前渠道是否有可显示的动态菜单项（hasMenu 判定结果） */
    private boolean channelMenuAvailable = false;

    /** 渠道 TAB 菜单支持类 */
    private ChannelTabMenuSupport tabMenuSupport;

    // 记录顶部/中间/底部原始视图
    private Node chatRoomTopView;
    private Node chatRoomView;
    private Node chatRoomBottomView;

    // 当前主题状态
    private boolean darkMode = false;

    // 主题变更
    private final ThemeEventBus.ThemeListener chatThemeListener = this::applyChatTheme;
    // 语言变更
    private final LanguageSettingsEventBus.LanguageListener languageChangeListener = this::onLanguageChanged;

    private final ObservableList<MessageBubble> messages = FXCollections.observableArrayList();
    private final EventHandler<KeyEvent> multiSelectEscapeHandler = this::handleMultiSelectEscape;
        private final Map<String, Long> typingUsers = new LinkedHashMap<>();
        private final PauseTransition typingIndicatorRefreshTimer = new PauseTransition(Duration.millis(250));
    private String roomId;

    @FXML
    public void initialize() {
        if (!rootPane.getStyleClass().contains("chatroom")) {
            rootPane.getStyleClass().add("chatroom");
        }
        Rectangle rootClip = new Rectangle();
        rootClip.widthProperty().bind(rootPane.widthProperty());
        rootClip.heightProperty().bind(rootPane.heightProperty());
        rootPane.setClip(rootClip);
        // 绑定列表
        messageList.setItems(messages);

        searchIcon.setImage(new javafx.scene.image.Image(getClass().getResourceAsStream("/images/Search.png")));

        // 渠道主页：点击打开渠道主页
        if (channelHomeIcon != null) {
            channelHomeIcon.setOnMouseClicked(event -> openChannelDialogHomeUrl());
            channelHomeIcon.setCursor(Cursor.HAND);
            refreshChannelHomeIconGraphic(darkMode);
        }

        setMessageList();

            setInputArea();
            configureEmojiFeatureState();
            configureComposerToolbarHints();

            enableDragAndDrop(inputArea, messages, messageList);

            // 初始化待发送附件预览面板
            initializePendingAttachmentPanel();

            // 按当前语言初始化界面文本
            String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
            // This is called directly once so the texts match the current language before the
            // listener is registered for later changes.
            onLanguageChanged(langCode);

            // 初始化模式按钮文本
            updateModeButtonTexts();

            // 监听语言变更
            LanguageSettingsEventBus.addListener(languageChangeListener);

            ThemeEventBus.addListener(chatThemeListener);

            // 监听 SIP 功能开关变更，重新评估权限
            SipFeatureEventBus.addListener(enabled ->
                    Platform.runLater(this::updateRoomPermissionUI));
            applyChatTheme(BelieveManager.getSessionManager().getStyleMode());

            // 订阅拨号事件
            bindCallPhone();

            bindmyMessageSearch();

            // These captures happen after theme, language and bindings are set up, but before the
            // overlays and banner are built, so they hold the top, center and bottom nodes as laid
            // out by FXML.
            chatRoomTopView = rootPane.getTop();
            chatRoomView = rootPane.getCenter();
            chatRoomBottomView = rootPane.getBottom();

            // 构建徽章
            buildBadge();

            buildHistoryLoadingOverlay();
            buildTypingIndicatorOverlay();
            configureGroupAnnouncementBanner();
            configureMultiSelectActionBar();

            // The timer reschedules itself only while typing users remain after pruning, so it
            // stops on its own once the list empties; each run is 250 ms apart.
            typingIndicatorRefreshTimer.setOnFinished(event -> {
                pruneExpiredTypingUsers();
                if (!typingUsers.isEmpty()) {
                typingIndicatorRefreshTimer.playFromStart();
                }
            });

            updateTypingIndicator();

            // The key filter moves with the scene: it is removed from the old scene before being
            // added to the new one, so reattaching the root never leaves two filters handling
            // Escape for multi-select.
            rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (oldScene != null) {
                oldScene.removeEventFilter(KeyEvent.KEY_PRESSED, multiSelectEscapeHandler);
                }
                if (newScene != null) {
                newScene.addEventFilter(KeyEvent.KEY_PRESSED, multiSelectEscapeHandler);
                }
            });

            // 初始化渠道消息模块
            initChannelTabMenu();
    }

    private void configureGroupAnnouncementBanner() {
        if (groupAnnouncementLabel != null) {
            groupAnnouncementLabel.widthProperty().addListener((obs, oldWidth, newWidth) -> {
                // Width changes of 0.5 px or less are ignored so small layout jitter does not
                // cause the banner to relayout repeatedly.
                if (Math.abs(newWidth.doubleValue() - oldWidth.doubleValue()) > 0.5) {
                    updateGroupAnnouncementBannerLayout();
                }
            });
        }
        if (groupAnnouncementBanner != null) {
            groupAnnouncementBanner.widthProperty().addListener((obs, oldWidth, newWidth) -> {
                if (Math.abs(newWidth.doubleValue() - oldWidth.doubleValue()) > 0.5) {
                    updateGroupAnnouncementBannerLayout();
                }
            });
        }
        refreshGroupAnnouncementExpandIcon();
    }

    private void configureComposerToolbarHints() {
        installComposerHint(emojiButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.emoji", "選擇表情"));
        installComposerHint(attachButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.attach", "添加文檔"));
        installComposerHint(micButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.voice", "語音輸入"));
        installComposerHint(sendButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.send", "發送訊息"));
        installComposerHint(inputModeMenuToggleButton, BelieveManager.getI18nUtil()
                .get("message.composer.hint.menu", "切換功能選單"));
    }

    private void installComposerHint(Button button, String text) {
        // Null buttons and blank texts are skipped, so a missing FXML node or an empty translation
        // leaves the button without a tooltip instead of failing.
        if (button == null || text == null || text.isBlank()) {
            return;
        }
        Tooltip tooltip = new Tooltip(text);
        tooltip.getStyleClass().add("composer-hint-tooltip");
        // The short show delay and the six-second show duration apply to every composer tooltip
        // that shares this helper.
        tooltip.setShowDelay(Duration.millis(260));
        tooltip.setHideDelay(Duration.millis(120));
        tooltip.setShowDuration(Duration.seconds(6));
        button.setTooltip(tooltip);
        button.setAccessibleText(text);
    }

    private void configureEmojiFeatureState() {
        if (emojiButton == null) {
            return;
        }
        emojiButton.setDisable(false);
        emojiButton.setVisible(true);
        emojiButton.setManaged(true);
    }

    private void refreshComposerSendIcon() {
        if (sendButton == null) {
            return;
        }
        SVGPath sendIcon = createComposerSendIcon();
        sendIcon.getStyleClass().add("composer-send-icon");
        sendButton.setGraphic(sendIcon);
        sendButton.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
    }

    private SVGPath createComposerSendIcon() {
        SVGPath svg = new SVGPath();
        svg.setContent("M3 3L21 12L3 21L6.8 12L3 3M6.8 12H21");
        svg.setFill(Color.TRANSPARENT);
        svg.setStrokeLineCap(StrokeLineCap.ROUND);
        svg.setStrokeLineJoin(StrokeLineJoin.ROUND);
        svg.setStrokeWidth(1.85);
        svg.setScaleX(0.84);
        svg.setScaleY(0.84);
        return svg;
    }

    /**
     * menuMode=true draws a keyboard (the click switches to input); false draws three lines (the
     * click switches back to the menu). The stroke colour comes from CSS because the fill is
     * transparent.
     */
    private SVGPath createChannelToggleIcon(boolean menuMode) {
        SVGPath svg = new SVGPath();
        if (menuMode) {
            svg.setContent("M3 7H21V17H3Z M6 10H8 M9 10H11 M12 10H14 M15 10H17 M18 10H20 M6 13H18");
            // 菜单模式：键盘图标
            svg.setScaleX(1.1);
            svg.setScaleY(1.1);
            svg.setStrokeWidth(1.7);
        } else {
            svg.setContent("M5 7H19 M5 12H19 M5 17H19");
            // 输入模式：菜单图标
            svg.setScaleX(1.2);
            svg.setScaleY(1.2);
            svg.setStrokeWidth(2.0);
        }
        svg.setFill(Color.TRANSPARENT);
        svg.setStrokeLineCap(StrokeLineCap.ROUND);
        svg.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // 颜色由 .channel-toggle-icon CSS 类控制
        svg.getStyleClass().add("channel-toggle-icon");
        return svg;
    }

    private void refreshGroupAnnouncementExpandIcon() {
        if (groupAnnouncementExpandIcon == null) {
            return;
        }
        String resourcePath = darkMode ? "/images/dark/chevronRight.png" : "/images/chevronRight.png";
        // requireNonNull makes a missing icon resource fail here, at load time, instead of leaving
        // a null stream to be passed to Image.
        groupAnnouncementExpandIcon.setImage(new Image(Objects.requireNonNull(getClass().getResourceAsStream(resourcePath))));
    }

    /**
     * 初始化渠道消息模块：
     *  1. 菜单栏滚动事件处理
     *  2. 固定菜单栏高度
     *  3. 创建模块支持类（ChannelTabMenuSupport）
     *  4. 初始化底部模式切换栏
     */
    private void initChannelTabMenu() {
        // 菜单栏：鼠标滚轮 → 水平滚动
        if (channelTabMenuScroll != null) {
            channelTabMenuScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            channelTabMenuScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
            // ScrollPane 捕获到的滚动事件一律 consume，防止冒泡到 rootPane
            channelTabMenuScroll.setOnScroll(e -> {
                // 横向滚动优先；只有 deltaY 时也映射为水平位移
                double delta = (e.getDeltaX() != 0) ? e.getDeltaX() : e.getDeltaY();
                if (delta != 0 && channelTabMenuScroll.getContent() != null) {
                    double contentWidth = channelTabMenuScroll.getContent().getBoundsInLocal().getWidth();
                    double viewportWidth = channelTabMenuScroll.getViewportBounds().getWidth();
                    // When the content fits inside the viewport hvalue is left unchanged, but the
                    // event is still consumed below.
                    if (contentWidth > viewportWidth) {
                        // 内容宽于视口时才水平滚动
                        double newH = channelTabMenuScroll.getHvalue() - delta / contentWidth;
                        channelTabMenuScroll.setHvalue(Math.max(0, Math.min(1, newH)));
                    }
                }
                logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.scrollPane] consumed=true deltaX={} deltaY={} hValue={} source={}",
                        e.getDeltaX(), e.getDeltaY(),
                        channelTabMenuScroll.getHvalue(),
                        e.getSource() == null ? "null" : e.getSource().getClass().getSimpleName());
                // 无论 hvalue 是否改变（可能已到头）都 consume
                e.consume();
            });
        }
        if (channelTabMenuContainer != null) {
            channelTabMenuContainer.setPickOnBounds(true);
            // 容器空白区域的滚动事件也 consume
            channelTabMenuContainer.addEventHandler(ScrollEvent.SCROLL, e -> {
                if (!e.isConsumed()) {
                    logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.container] consume deltaX={} deltaY={} target={} source={}",
                            e.getDeltaX(), e.getDeltaY(),
                            e.getTarget() == null ? "null" : e.getTarget().getClass().getSimpleName(),
                            e.getSource() == null ? "null" : e.getSource().getClass().getSimpleName());
                    e.consume();
                }
            });
        }
        // 鼠标在菜单区域滚动但目标不在菜单内时，在 rootPane 层拦截
        if (rootPane != null && channelTabMenuContainer != null) {
            // This filter runs in the capture phase, before the menu's own handlers, so a scroll
            // whose target lies outside the menu but whose point falls inside the menu's scene
            // bounds is stopped here rather than reaching the message list.
            rootPane.addEventFilter(ScrollEvent.SCROLL, e -> {
                if (channelTabMenuContainer == null
                        || !channelTabMenuContainer.isVisible()
                        || !channelTabMenuContainer.isManaged()) {
                    return;
                }
                Bounds menuBounds = channelTabMenuContainer.localToScene(channelTabMenuContainer.getBoundsInLocal());
                if (menuBounds == null) {
                    return;
                }
                double sx = e.getSceneX();
                double sy = e.getSceneY();
                boolean inMenuArea = sx >= menuBounds.getMinX() && sx <= menuBounds.getMaxX()
                        && sy >= menuBounds.getMinY() && sy <= menuBounds.getMaxY();
                if (!inMenuArea) {
                    return;
                }
                // A target inside the menu container is let through so the ScrollPane handler can
                // turn it into horizontal scrolling; any other target, or one that is not a Node,
                // is consumed.
                if (e.getTarget() instanceof Node targetNode) {
                    if (!isNodeInContainer(targetNode, channelTabMenuContainer)) {
                        logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.rootFilter] consume(leak) deltaX={} deltaY={} target={} source={}",
                                e.getDeltaX(), e.getDeltaY(),
                                targetNode.getClass().getSimpleName(),
                                e.getSource() == null ? "null" : e.getSource().getClass().getSimpleName());
                        e.consume();
                    }
                } else {
                    logger.info("[BelieveTrace][ChannelTabMenu][TAB_DIAG][scroll.rootFilter] consume(non-node-target) deltaY={}",
                            e.getDeltaY());
                    e.consume();
                }
            });
        }
        if (channelTabMenuScroll != null) {
            // 固定菜单栏高度：macOS 48，其它平台 36
            boolean isMac = BelieveConfig.isMac();
            // Min, max and pref are all set to the same value, so the bar keeps its height no
            // matter what the content's size is.
            double tabHeight = isMac ? 48 : 36;
            channelTabMenuScroll.setMinHeight(tabHeight);
            channelTabMenuScroll.setMaxHeight(tabHeight);
            channelTabMenuScroll.setPrefHeight(tabHeight);
        }
        if (channelTabMenuBox != null && channelTabMenuContainer != null && channelContentBox != null) {
            tabMenuSupport = new ChannelTabMenuSupport(
                    channelTabMenuBox,
                    channelTabMenuContainer,
                    channelContentBox,
                    new ChannelTabMenuSupport.TabActionListener() {
                        @Override
                        public void onUrlAction(String url) {
                            // 打开链接
                            openUrlInBrowser(url);
                        }

                        @Override
                        public void onMessageAction(String message) {
                            // 将预设内容填入输入框，由用户手动发送
                            fillInputWithPredefinedMessage(message);
                        }

                        @Override
                        public void onFilterAction(String filter) {
                            logger.info("[BelieveTrace][ChannelTabMenu][onFilterAction] filter={} roomId={}", filter, roomId);
                        }

                        @Override
                        public void onMenuAvailabilityChanged(boolean hasMenuItems) {
                            // Availability callbacks are posted to the FX thread because they
                            // change node visibility.
                            Platform.runLater(() -> applyChannelMenuAvailability(hasMenuItems));
                        }
                    }
            );
            logger.info("[BelieveTrace][ChannelTabMenu][initChannelTabMenu] support initialized");
        } else {
            logger.warn("[BelieveTrace][ChannelTabMenu][initChannelTabMenu] FXML nodes not injected, skip init");
        }
        // 初始化底部模式切换栏
        initBottomModeBar();
    }

    // ====================== 底部模式切换功能 ======================

    /**
     * 初始化底部模式栏：默认显示 TAB 菜单，隐藏输入区域
     */
    private void initBottomModeBar() {
        // Starts in menu mode. applyChannelModeVisibility returns without effect in non-channel
        // rooms.
        if (channelTabMenuContainer == null || inputAreaContainer == null) return;
        channelInputMode = false;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][initBottomModeBar] initialized, default mode=tab_menu");
    }

    /**
     * 切换到 TAB 菜单模式
     */
    @FXML
    private void handleSwitchToMenuMode(ActionEvent event) {
        if (channelTabMenuContainer == null || inputAreaContainer == null || !isChannelRoom()) return;
        channelInputMode = false;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][handleSwitchToMenuMode] switched to tab_menu mode");
    }

    /**
     * 切换到输入区域模式
     */
    @FXML
    private void handleSwitchToKeyboardMode(ActionEvent event) {
        if (channelTabMenuContainer == null || inputAreaContainer == null || !isChannelRoom()) return;
        channelInputMode = true;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][handleSwitchToKeyboardMode] switched to input mode");
    }

    /**
     * 渠道 Tab/输入模式切换。
     */
    @FXML
    private void handleToggleChannelInputMode(ActionEvent event) {
        if (!isChannelRoom() || channelTabMenuContainer == null || inputAreaContainer == null) {
            return;
        }
        // Unlike the two explicit switch handlers, this one flips whichever mode is current.
        channelInputMode = !channelInputMode;
        applyChannelModeVisibility();
        logger.info("[BelieveTrace][BottomModeBar][handleToggleChannelInputMode] channelInputMode={}", channelInputMode);
    }

    /**
     * 应用当前模式：菜单模式显示 TAB + 切换按钮 + 隐藏输入区；输入模式显示输入区 + 返回按钮。
     * 仅渠道工作间生效。
     */
    private void applyChannelModeVisibility() {
        // Only channel rooms are affected; other rooms keep their layout unchanged.
        if (!isChannelRoom()) return;
        if (channelTabMenuContainer != null) {
            // 两种模式都保留 TAB 菜单
            channelTabMenuContainer.setVisible(true);
            channelTabMenuContainer.setManaged(true);
        }
        if (channelContentContainer != null) {
            // 独立内容区在此收起
            channelContentContainer.setVisible(false);
            channelContentContainer.setManaged(false);
        }
        if (inputAreaContainer != null) {
            // Visible and managed are set together so the hidden input area also gives up its
            // layout space.
            inputAreaContainer.setVisible(channelInputMode);
            inputAreaContainer.setManaged(channelInputMode);
        }
        if (inputModeMenuToggleButton != null) {
            // Only one of the two toggle buttons shows at a time: the input-side one in input
            // mode, the menu-side one in menu mode, and neither when the channel has no menu.
            boolean showInInput = channelMenuAvailable && channelInputMode;
            inputModeMenuToggleButton.setVisible(showInInput);
            inputModeMenuToggleButton.setManaged(showInInput);
        }
        if (channelInputToggleButton != null) {
            boolean showInMenu = channelMenuAvailable && !channelInputMode;
            channelInputToggleButton.setVisible(showInMenu);
            channelInputToggleButton.setManaged(showInMenu);
        }
        updateModeButtonStyle(!channelInputMode);
        if (channelInputMode && inputArea != null) {
            // Focus is requested later so it happens after the input area becomes visible and is
            // laid out.
            Platform.runLater(() -> inputArea.requestFocus());
        }
    }

    /**
     * 更新切换按钮图标语义：
     * - 菜单模式：显示键盘图标（提示点击切到输入）
     * - 输入模式：显示菜单图标（提示点击切回菜单）
     * 同时切换 active/inactive CSS class。
     */
    private void updateModeButtonStyle(boolean isMenuMode) {
        if (channelInputToggleButton != null) {
            // 使用 SVG 图标，颜色由 CSS 控制
            channelInputToggleButton.setText(null);
            channelInputToggleButton.setGraphic(createChannelToggleIcon(isMenuMode));
            channelInputToggleButton.setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);
            channelInputToggleButton.setTooltip(new Tooltip(isMenuMode ? "切換輸入框" : "切回菜單"));

            // The active class is removed first, then added back only in input mode, so repeated
            // calls never stack duplicate classes.
            channelInputToggleButton.getStyleClass().remove("channel-input-toggle-button-active");
            if (!isMenuMode) {
                channelInputToggleButton.getStyleClass().add("channel-input-toggle-button-active");
            }
        }

        // 输入区切换按钮固定显示菜单图标（点击从输入切回菜单）
        if (inputModeMenuToggleButton != null) {
            inputModeMenuToggleButton.setText(null);
            inputModeMenuToggleButton.setGraphic(createChannelToggleIcon(false));
            inputModeMenuToggleButton.setContentDisplay(javafx.scene.control.ContentDisplay.GRAPHIC_ONLY);
        }

        if (menuModeButton != null && keyboardModeButton != null) {
            setModeButtonState(menuModeButton, isMenuMode);
            setModeButtonState(keyboardModeButton, !isMenuMode);
        }
    }

    /** 设定单个模式按钮的 active class，由 CSS 控制亮暗主题下的配色。 */
    private void setModeButtonState(Button button, boolean active) {
        if (button == null) return;
        // Clears any inline style so the CSS class alone decides the colours; the previous state
        // classes are removed before the new one is added, leaving exactly one.
        button.setStyle("");
        button.getStyleClass().remove("mode-button-active");
        button.getStyleClass().remove("mode-button-inactive");
        button.getStyleClass().add(active ? "mode-button-active" : "mode-button-inactive");
    }

    /**
     * 根据渠道菜单可用性调整底部区域和默认输入模式。
     */
    private void applyChannelMenuAvailability(boolean hasMenuItems) {
        if (!isChannelRoom()) return;
        // This value is recorded before the branch because applyChannelModeVisibility reads it
        // when it decides whether to show the toggle buttons.
        channelMenuAvailable = hasMenuItems;

        // With no menu items, the room falls back to keyboard-only: the menu, both toggles, the
        // content area and the mode bar are hidden, and input mode is forced.
        if (!hasMenuItems) {
            if (channelTabMenuContainer != null) {
                channelTabMenuContainer.setVisible(false);
                channelTabMenuContainer.setManaged(false);
            }
            if (inputAreaContainer != null) {
                inputAreaContainer.setVisible(true);
                inputAreaContainer.setManaged(true);
            }
            if (inputModeMenuToggleButton != null) {
                inputModeMenuToggleButton.setVisible(false);
                inputModeMenuToggleButton.setManaged(false);
            }
            if (channelInputToggleButton != null) {
                channelInputToggleButton.setVisible(false);
                channelInputToggleButton.setManaged(false);
            }
            if (channelContentContainer != null) {
                channelContentContainer.setVisible(false);
                channelContentContainer.setManaged(false);
            }
            if (bottomModeBar != null) {
                bottomModeBar.setVisible(false);
                bottomModeBar.setManaged(false);
            }
            channelInputMode = true;
            // Passing false gives the input-mode look, keeping the button styles in line with the
            // forced input mode.
            updateModeButtonStyle(false);
            if (inputArea != null) {
                Platform.runLater(() -> inputArea.requestFocus());
            }
            logger.info("[BelieveTrace][ChannelTabMenu][availability] roomId={} hasMenuItems=false fallback=keyboard_only", roomId);
            return;
        }

        if (bottomModeBar != null) {
            bottomModeBar.setVisible(false);
            bottomModeBar.setManaged(false);
        }
        if (channelTabMenuContainer != null && inputAreaContainer != null) {
            // 菜单容器未显示时先恢复显示，再按当前模式刷新
            if (!channelTabMenuContainer.isVisible()) {
                channelTabMenuContainer.setVisible(true);
                channelTabMenuContainer.setManaged(true);
            }
            applyChannelModeVisibility();
        }
        logger.info("[BelieveTrace][ChannelTabMenu][availability] roomId={} hasMenuItems=true", roomId);
    }

}
