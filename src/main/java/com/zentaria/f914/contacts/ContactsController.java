/*
 * Drives the contacts page. A shared content area switches between four views: the personal friend
 * list, the saved-group list, the organization list with collapsible groups, and a list of factory
 * service phone numbers. Choosing a contact shows its details in a right pane; that pane is loaded
 * from FXML on first use and reused afterwards. Lists are filled first from session or local
 * database caches and then refreshed on daemon threads, and results are handed back to the JavaFX
 * thread with Platform.runLater. A search popup merges server search results with roster entries,
 * and the new-friend entry reuses it to list the local roster. Super-interest contacts appear as a
 * strip of shortcuts and are edited in bottom-sheet dialogs, while avatars load on a small shared
 * pool that allows one load per key at a time.
 */
package com.zentaria.f914.contacts;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.dao.FactoryServiceTelsDAO;
import com.zentaria.f914.dao.GetDataFromTimeDAO;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.OpRosterDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.messages.ChatRoomGroupAddMemberController;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.FactoryAreaTelInfo;
import com.zentaria.f914.models.GroupMemberManager;
import com.zentaria.f914.models.OpRoster;
import com.zentaria.f914.models.UserInfo;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.sip.SipManager;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.ContactInteractionPolicy;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.ProgressUtil;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SuperInterestSupport;
import com.zentaria.f914.util.UIManager;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.jxmpp.jid.BareJid;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements ContactsList. A host creates it through FXML, then hands it the right pane with
 * setRightPane and starts data loading with loadDataContact. Most state is touched only on the
 * JavaFX thread; the volatile flags are the exceptions, being read or written from background
 * threads.
 */
public class ContactsController implements ContactsList {
    private static final Logger logger = LoggerFactory.getLogger(ContactsController.class);
    /**
     * Data-type key passed to GetDataFromTimeDAO to read the saved timestamp of the last factory
     * service sync. That timestamp becomes the updateTime argument of the incremental remote
     * fetch.
     */
    private static final String FACTORY_AREA_TEL_DATA_TYPE = "factoryAreaTelTime";
    /**
     * Property key stored on each avatar ImageView, holding the request key the view is currently
     * waiting for. A finished load sets its image only on views whose stored key still matches. A
     * recycled list cell that has since moved to another contact is therefore left alone.
     */
    private static final String CONTACT_AVATAR_REQUEST_KEY = "contacts.avatar.requestKey";
    /**
     * Width in pixels shared by the search popup container and its result list, so that the two
     * line up.
     */
    private static final double CONTACT_SEARCH_POPUP_WIDTH = 456.0;
    private static final double SEARCH_POPUP_NAME_MAX_WIDTH = 260.0;
    /**
     * In new-friend mode the name column of the search popup gets this narrower width instead of
     * SEARCH_POPUP_NAME_MAX_WIDTH.
     */
    private static final double NEW_FRIEND_POPUP_NAME_MAX_WIDTH = 190.0;
    /**
     * Width of the name text under each super-interest chip; names longer than this are cut with
     * "..." by ellipsizeSingleLine.
     */
    private static final double SUPER_INTEREST_TEXT_WIDTH = 56.0;
    /**
     * Fixed height given to the three action-card buttons. Subtitles wrap inside it rather than
     * growing the card.
     */
    private static final double ACTION_CARD_HEIGHT = 80.0;
    private static final double ACTION_CARD_HORIZONTAL_INSETS = 8.0;
    /**
     * Shared by every controller instance because it is static. It has three daemon threads named
     * contacts-avatar-loader, so pending avatar loads never keep the JVM alive at exit. Tasks
     * beyond three queue on the pool's unbounded queue.
     */
    private static final ExecutorService CONTACT_AVATAR_EXECUTOR = Executors.newFixedThreadPool(3, runnable -> {
        Thread thread = new Thread(runnable, "contacts-avatar-loader");
        thread.setDaemon(true);
        return thread;
    });

    // 顶部按钮容器
    @FXML
    private Button personalButton;
    @FXML
    private Button teamButton;
    @FXML
    private Button factoryServiceButton;
    @FXML
    private Button myFriendsButton;
    @FXML
    private Button groupsButton;

    // 内容控件
    @FXML
    private ListView<ContactItem> personalListView;
    @FXML
    private ListView<ContactItem> groupListView;
    @FXML
    private ListView<ContactItem> teamListView;
    @FXML
    private VBox factoryServicePane;
    @FXML
    private ComboBox<FactoryAreaTelInfo> factorySelectorCombo;
    @FXML
    private Label factoryServiceAreaLabel;
    @FXML
    private Label factoryServiceStatusLabel;
    @FXML
    private VBox factoryServiceLoadingPane;
    @FXML
    private ProgressIndicator factoryServiceProgressIndicator;
    @FXML
    private ListView<FactoryAreaTelInfo> factoryServiceListView;
    /**
     * The contact most recently handed to handleContactSelection. Refresh paths compare against it
     * to decide whether the right pane must be updated with new data. clearCellSelection resets it
     * to null.
     */
    private ContactItem selectedListItem = null;

    /**
     * Supplied by the host through setRightPane. While it is null, updateRightPane and
     * showRightPaneLoading return without doing anything.
     */
    private StackPane rightPane;

    // Other FXML controls
    @FXML
    private TextField searchField;
    @FXML
    private HBox contactsSearchBox;

    // Status count
    @FXML
    StackPane staCount;

    // UI Components
    private Popup searchResultPopup; // Popup
    /**
     * One ListView kept for the controller's lifetime. updatePopupData wraps it in a fresh VBox
     * and Popup each time it is called.
     */
    private final ListView<UserInfo> searchResultListView = new ListView<>(); // Search result ListView
    /**
     * Backing list of the search popup. performSearch clears it at the start and again on the FX
     * thread before adding the new results.
     */
    private ObservableList<UserInfo> searchResultItems = FXCollections.observableArrayList(); // Search results list
    private VBox popupContent; // Popup container

    // Data source
    private ObservableList<ContactItem> personalItems = FXCollections.observableArrayList();
    private final ObservableList<ContactItem> groupItems = FXCollections.observableArrayList();
    private final ObservableList<ContactItem> teamItems = FXCollections.observableArrayList();
    private final ObservableList<FactoryAreaTelInfo> factoryServiceItems = FXCollections.observableArrayList();
    private final ObservableList<FactoryAreaTelInfo> factoryServiceOptions = FXCollections.observableArrayList();
    /**
     * The complete factory service data from the last load. factoryServiceOptions holds one entry
     * per distinct factory built from it, and factoryServiceItems holds the services of the
     * factory currently selected.
     */
    private final List<FactoryAreaTelInfo> allFactoryServiceItems = new ArrayList<>();
    // Status control
    private volatile boolean newFriendPopupMode = false;
    /**
     * factoryServiceLoaded becomes true after the first load finishes, so later visits skip
     * loading. factoryServiceLoading blocks a second, overlapping non-forced load.
     */
    private boolean factoryServiceLoaded = false;
    private boolean factoryServiceLoading = false;
    /**
     * Right-pane controller and root node, loaded together by updateRightPane. Both stay null
     * until that first load succeeds.
     */
    private ContanctRightController contactController;
    private Parent contactRightRoot;
    private VBox rightPaneLoadingPane;
    /**
     * Latest contact asked for while the right pane was loading. The deferred loader reads it when
     * it runs, so it shows the most recent choice rather than the first one.
     */
    private ContactItem pendingRightPaneItem;
    /**
     * True between starting and finishing a right-pane FXML load. A selection made during that
     * time only updates pendingRightPaneItem.
     */
    private boolean contactRightLoading;
    /**
     * Lets bindContactListsOnce install cell factories and selection listeners exactly once per
     * controller.
     */
    private volatile boolean contactListsBound;
    /**
     * Set when the background roster refresh starts and never reset in this class, so that refresh
     * runs at most once per controller.
     */
    private volatile boolean initRosterRefreshStarted;
    /**
     * Keeps refreshCount from starting a new query while one is still pending. It is cleared on
     * the FX thread after the badge has been updated.
     */
    private volatile boolean refreshCountRunning;
    /**
     * True while a team list rebuild is queued on the FX thread; further requests are dropped
     * until that rebuild runs.
     */
    private boolean teamListRefreshQueued;
    /**
     * Decides whether a group list load runs: refreshGroupContactsAsync starts a load only when
     * requestRefresh returns true, and a finished load starts another when completeRefresh returns
     * true.
     */
    private final RefreshCoalescer groupListRefreshCoalescer = new RefreshCoalescer();
    /**
     * Avatar images by request key, filled by finished loads and by session memory hits.
     * contactAvatarInFlight holds keys with a load running. contactAvatarWaiters maps each key to
     * the image views that should get the result.
     */
    private final ConcurrentMap<String, Image> contactAvatarCache = new ConcurrentHashMap<>();
    private final Set<String> contactAvatarInFlight = ConcurrentHashMap.newKeySet();
    private final ConcurrentMap<String, CopyOnWriteArrayList<ImageView>> contactAvatarWaiters = new ConcurrentHashMap<>();
    /**
     * Signature of the strip's current contents. When a new signature equals it,
     * refreshSuperInterestStrip skips rebuilding the children; setting it to "" forces a rebuild.
     */
    private String superInterestStripSignature = "";

//分组数据结构，用来存储分组名称及该组下的联系人
    private Map<String, List<ContactItem>> teamDataMap = new java.util.LinkedHashMap<>(); // 组织列表的数据结构
    /**
     * Expanded flag for each organization group name. Groups without an entry count as collapsed,
     * because every reader uses getOrDefault with false.
     */
    private final Map<String, Boolean> teamGroupExpandedState = new java.util.LinkedHashMap<>(); // 组织列表分组展开状态
//主stackpane
    @FXML
    private StackPane contentArea;

    @FXML
    private Label contactTitle;

    // 生活频道按钮和浮动框
    @FXML
    private Button newFriendButton;
    @FXML
    private Button createGroupButton;
    @FXML
    private Button lifeChannelButton;
    @FXML
    private ScrollPane buttonScrollPane;
    @FXML
    private HBox buttonHBox;

    @FXML
    private Text newFriendTitle;
    @FXML
    private Text newFriendSubtitle;
    @FXML
    private Text createGroupTitle;
    @FXML
    private Text createGroupSubtitle;
    @FXML
    private Text lifeChannelTitle;
    @FXML
    private Text lifeChannelSubtitle;

    @FXML
    private VBox superInterestStrip;
    @FXML
    private HBox superInterestHBox;
    @FXML
    private HBox personalSubNavigation;

//主loading
    private VBox loadingPane;
    /**
     * Strip chips shown before the rest collapse into a "+N" chip; the signature also covers one
     * item beyond this count.
     */
    private static final int SUPER_INTEREST_VISIBLE_COUNT = 4;
    /**
     * The super-interest dialog currently open, if any. Opening another one closes this one first,
     * so at most one is shown at a time.
     */
    private javafx.stage.Stage superInterestDialogStage;
    public void setRightPane(StackPane rightPane) {
        this.rightPane = rightPane;
    }
    /**
     * Redraws the personal and group lists without changing their items, for example after contact
     * fields were changed in place.
     */
    public void refreshList() {
        personalListView.refresh();
        if (groupListView != null) {
            groupListView.refresh();
        }
    }

    /**
     * FXML calls this after injection. Texts and fonts are set first, then the page opens on the
     * personal friends view with shortcuts and search visible. Scroll setup is posted with
     * runLater so it runs after initialize returns; its log reads the layout widths. The language
     * listener re-applies texts whenever the language changes.
     */
    @FXML
    public void initialize() {
        setLanguage();
        setupActionCardSubtitleLayout();
        selectButton(personalButton);
        selectButton(myFriendsButton);
        setPersonalNavigationVisible(true);
        setPersonalShortcutsVisible(true);
        setSearchVisible(true);
        setupSearchFunctionality();
        setupFactoryServiceList();

        // 设置按钮区域的滚动功能
        Platform.runLater(() -> {
            setupButtonScrolling();
            logger.info("[CONTACTS_BTN] 按钮滚动已设置");
        });
        LanguageSettingsEventBus.addListener(this::onLanguageChanged);
    }

    /**
     * The signature is cleared so the strip is rebuilt even if no contact changed, because the
     * chip names and the "more" label depend on the language.
     */
    private void onLanguageChanged(String newLanguageCode) {
        setLanguage();
        superInterestStripSignature = "";
        refreshSuperInterestStrip();
    }

    /**
     * 设置按钮区域的鼠标滚动和拖拽功能
     */
    private void setupButtonScrolling() {
        // Both nodes come from FXML; if either is missing, no scroll handlers are installed.
        if (buttonScrollPane == null || buttonHBox == null) {
            logger.warn("[CONTACTS_SCROLL] buttonScrollPane 或 buttonHBox 为 null");
            return;
        }

        logger.info("[CONTACTS_SCROLL] 设置按钮滚动 - ScrollPane: " + buttonScrollPane.getWidth() + ", HBox: " + buttonHBox.getWidth());

        // 鼠标滚轮横向滚动
        buttonScrollPane.addEventFilter(javafx.scene.input.ScrollEvent.SCROLL, event -> {
            // 优先使用竖向滚动量，没有时使用横向滚动量
            double delta = event.getDeltaY();
            if (delta == 0) {
                delta = event.getDeltaX();
            }

            if (delta != 0) {
                double scrollAmount = delta > 0 ? 0.05 : -0.05;
                double newHvalue = buttonScrollPane.getHvalue() + scrollAmount;
                newHvalue = Math.max(0, Math.min(1, newHvalue));
                buttonScrollPane.setHvalue(newHvalue);
                event.consume();
            }
        });

        // 鼠标拖拽横向滚动
        final double[] lastX = {0};
        final boolean[] isDragging = {false};

        buttonScrollPane.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_PRESSED, event -> {
            // 只响应左键按下
            if (event.isPrimaryButtonDown()) {
                lastX[0] = event.getSceneX();
                isDragging[0] = true;
                logger.debug("[CONTACTS_SCROLL] 鼠标按下");
            }
        });

        // Dragging moves content with the pointer: hvalue changes by minus deltaX divided by 300.
        // Example: dragging 30 px right gives -0.1. Moves of 2 px or less are ignored and lastX is
        // not updated, so small moves add up until they cross the threshold.
        buttonScrollPane.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_DRAGGED, event -> {
            if (isDragging[0] && event.isPrimaryButtonDown()) {
                double deltaX = event.getSceneX() - lastX[0];
                logger.debug("[CONTACTS_SCROLL] 拖拽距离: " + deltaX);

                // 更明显的阈值
                if (Math.abs(deltaX) > 2) {
                    // 拖拽时向左移动时向右滑动，向右移动时向左滑动
                    double scrollAmount = -deltaX / 300.0;
                    double newHvalue = buttonScrollPane.getHvalue() + scrollAmount;
                    newHvalue = Math.max(0, Math.min(1, newHvalue));
                    buttonScrollPane.setHvalue(newHvalue);
                    lastX[0] = event.getSceneX();
                    logger.debug("[CONTACTS_SCROLL] 滚动到: " + newHvalue);
                }
            }
        });

        // Any release ends the drag; the next drag needs a fresh primary press.
        buttonScrollPane.addEventFilter(javafx.scene.input.MouseEvent.MOUSE_RELEASED, event -> {
            isDragging[0] = false;
            logger.debug("[CONTACTS_SCROLL] 鼠标释放");
        });

        // 设置ScrollPane的Pannable属性以支持触摸屏和拖拽
        buttonScrollPane.setPannable(true);
    }

    /**
     * Re-run on every language change. The three sub-tab labels use i18nOrDefault with built-in
     * fallbacks, while the other keys are taken as returned. Fonts and tooltips are then
     * re-applied, and the factory list is redrawn because its cell text depends on the language.
     */
    private void setLanguage() {
        contactTitle.setText(BelieveManager.getI18nUtil().get("main.contacts"));
        personalButton.setText(BelieveManager.getI18nUtil().get("contact.personalButton"));
        teamButton.setText(BelieveManager.getI18nUtil().get("contact.teamButton"));
        myFriendsButton.setText(i18nOrDefault("contact.myFriends", "我的好友"));
        groupsButton.setText(i18nOrDefault("contact.groups", "群組"));
        factoryServiceButton.setText(i18nOrDefault("contact.factoryService", "廠區服務"));

        newFriendTitle.setText(BelieveManager.getI18nUtil().get("contact.newFriend"));
        newFriendSubtitle.setText(BelieveManager.getI18nUtil().get("contact.newFriendNotify"));
        createGroupTitle.setText(BelieveManager.getI18nUtil().get("contact.createGroup"));
        createGroupSubtitle.setText(BelieveManager.getI18nUtil().get("contact.createGroupDesc"));
        lifeChannelTitle.setText(BelieveManager.getI18nUtil().get("contact.lifeChannel"));
        lifeChannelSubtitle.setText(BelieveManager.getI18nUtil().get("contact.lifeChannelDesc"));
        applyContactsPageTypography();
        setupActionButtonTooltips();
        if (factoryServiceListView != null) {
            factoryServiceListView.refresh();
        }
    }

    /**
     * Returns the fallback when the lookup gives null, an empty string or only whitespace.
     */
    private String i18nOrDefault(String key, String fallback) {
        String value = BelieveManager.getI18nUtil().get(key);
        return StringUtils.defaultIfBlank(value, fallback);
    }

    private void setupActionButtonTooltips() {
        bindActionButtonTooltip(newFriendButton, newFriendTitle, newFriendSubtitle);
        bindActionButtonTooltip(createGroupButton, createGroupTitle, createGroupSubtitle);
        bindActionButtonTooltip(lifeChannelButton, lifeChannelTitle, lifeChannelSubtitle);
    }

    private void applyContactsPageTypography() {
        applyLockedFont(contactTitle, 18.0, FontWeight.BOLD);
        applyToggleButtonTypography(personalButton);
        applyToggleButtonTypography(teamButton);
        applyToggleButtonTypography(myFriendsButton);
        applyToggleButtonTypography(groupsButton);
        applyToggleButtonTypography(factoryServiceButton);
        applyActionCardTypography();
    }

    /**
     * Selected tabs are bold, others normal. The choice is read from the "selected" style class,
     * so selectButton and deselectButton call this after changing the class.
     */
    private void applyToggleButtonTypography(Button button) {
        if (button == null) {
            return;
        }
        boolean selected = button.getStyleClass().contains("selected");
        applyLockedFont(button, 15.0, selected ? FontWeight.BOLD : FontWeight.NORMAL);
    }

    /**
     * The font override is locked before the font is set; the same two steps are used for Text
     * nodes and action-card labels.
     */
    private void applyLockedFont(javafx.scene.control.Labeled labeled, double size, FontWeight weight) {
        if (labeled == null) {
            return;
        }
        FontManager.lockFontOverride(labeled);
        labeled.setFont(Font.font("Noto Sans TC", weight, size));
    }

    private void applyLockedTextFont(Text text, double size, FontWeight weight) {
        if (text == null) {
            return;
        }
        FontManager.lockFontOverride(text);
        text.setFont(Font.font("Noto Sans TC", weight, size));
    }

    /**
     * Uses an off-screen Text probe with the given font to measure widths. If the whole string
     * fits it is returned unchanged. Otherwise characters are removed from the end one at a time,
     * with "..." appended, until the result fits. Example: a name too wide for 56 px is tried as
     * "Alexande...", then "Alexand...", and so on. If nothing fits, only "..." is returned.
     */
    private String ellipsizeSingleLine(String value, Font font, double maxWidth) {
        String textValue = StringUtils.defaultString(value);
        if (textValue.isEmpty() || font == null) {
            return textValue;
        }
        Text probe = new Text(textValue);
        probe.setFont(font);
        if (probe.getLayoutBounds().getWidth() <= maxWidth) {
            return textValue;
        }

        String ellipsis = "...";
        Text ellipsisProbe = new Text(ellipsis);
        ellipsisProbe.setFont(font);
        double ellipsisWidth = ellipsisProbe.getLayoutBounds().getWidth();
        // The ellipsis by itself is wider than the limit, so no shortened text could fit either.
        if (ellipsisWidth >= maxWidth) {
            return ellipsis;
        }

        StringBuilder builder = new StringBuilder(textValue);
        while (builder.length() > 0) {
            builder.setLength(builder.length() - 1);
            String candidate = builder + ellipsis;
            probe.setText(candidate);
            if (probe.getLayoutBounds().getWidth() <= maxWidth) {
                return candidate;
            }
        }
        return ellipsis;
    }

    /**
     * Titles are bold 16 and subtitles normal 13, all white. Subtitles are then dimmed to 86
     * percent alpha.
     */
    private void applyActionCardTypography() {
        applyActionCardLabel(newFriendTitle, 16.0, FontWeight.BOLD);
        applyActionCardLabel(createGroupTitle, 16.0, FontWeight.BOLD);
        applyActionCardLabel(lifeChannelTitle, 16.0, FontWeight.BOLD);
        applyActionCardLabel(newFriendSubtitle, 13.0, FontWeight.NORMAL);
        applyActionCardLabel(createGroupSubtitle, 13.0, FontWeight.NORMAL);
        applyActionCardLabel(lifeChannelSubtitle, 13.0, FontWeight.NORMAL);
        applyActionCardSubtitleOpacity(newFriendSubtitle);
        applyActionCardSubtitleOpacity(createGroupSubtitle);
        applyActionCardSubtitleOpacity(lifeChannelSubtitle);
    }

    /**
     * The colour is set both with setFill and as an inline style. In JavaFX, inline styles take
     * precedence over stylesheet rules, while a value set only in code can be replaced by a
     * stylesheet rule.
     */
    private void applyActionCardSubtitleOpacity(Text label) {
        if (label == null) {
            return;
        }
        label.setFill(Color.color(1.0, 1.0, 1.0, 0.86));
        label.setStyle("-fx-fill: rgba(255,255,255,0.86); -fx-opacity: 1.0;");
    }

    private void setupActionCardSubtitleLayout() {
        configureActionCardSubtitle(newFriendButton, newFriendSubtitle);
        configureActionCardSubtitle(createGroupButton, createGroupSubtitle);
        configureActionCardSubtitle(lifeChannelButton, lifeChannelSubtitle);
    }

    /**
     * The card height is pinned at ACTION_CARD_HEIGHT, and the subtitle wraps at the button width
     * minus 8. Example: a 120 px button wraps at 112 px. Bindings.max keeps the wrapping width at
     * zero or above when the button is narrower than the insets.
     */
    private void configureActionCardSubtitle(Button button, Text subtitle) {
        if (button == null || subtitle == null) {
            return;
        }
        // Keep long subtitles fully visible by wrapping inside the fixed action card.
        button.setMinHeight(ACTION_CARD_HEIGHT);
        button.setPrefHeight(ACTION_CARD_HEIGHT);
        button.setMaxHeight(ACTION_CARD_HEIGHT);
        subtitle.setTextAlignment(TextAlignment.CENTER);
        subtitle.wrappingWidthProperty().bind(Bindings.max(0, button.widthProperty().subtract(ACTION_CARD_HORIZONTAL_INSETS)));
    }

    private void applyActionCardLabel(Text label, double size, FontWeight weight) {
        if (label == null) {
            return;
        }
        FontManager.lockFontOverride(label);
        label.setFont(Font.font("Noto Sans TC", weight, size));
        label.setFill(Color.WHITE);
        label.setStyle("-fx-fill: #FFFFFF; -fx-opacity: 1.0;");
    }

    /**
     * Title and subtitle are made mouse-transparent so the pointer over them still counts as over
     * the button and the tooltip shows. The tooltip text is bound to the title, a newline and the
     * subtitle, so it follows language changes without being installed again.
     */
    private void bindActionButtonTooltip(Button button, Text title, Text subtitle) {
        if (button == null || title == null || subtitle == null) {
            return;
        }
        title.setMouseTransparent(true);
        subtitle.setMouseTransparent(true);
        Tooltip tooltip = new Tooltip();
        Tooltip.install(button, tooltip);
        tooltip.getStyleClass().add("dialog-item-tooltip");
        tooltip.setWrapText(true);
        tooltip.textProperty().bind(Bindings.concat(title.textProperty(), "\n", subtitle.textProperty()));
    }

    /**
     * Visibility is worked out on every call: shown only when the personal list is visible (or
     * absent) and at least one super-interest contact exists. The chips are rebuilt only when the
     * signature changes. A hidden strip has signature "hidden", so it empties its children once
     * and then stays empty.
     */
    private void refreshSuperInterestStrip() {
        if (superInterestStrip == null || superInterestHBox == null) {
            return;
        }
        List<ContactItem> superItems = getSortedSuperInterestItems();
        boolean show = personalListView == null || personalListView.isVisible();
        show = show && !superItems.isEmpty();
        superInterestStrip.setVisible(show);
        superInterestStrip.setManaged(show);

        String signature = buildSuperInterestStripSignature(show, superItems);
        if (signature.equals(superInterestStripSignature)) {
            return;
        }
        superInterestStripSignature = signature;

        superInterestHBox.getChildren().clear();
        if (!show) {
            return;
        }

        // Example: six super-interest contacts give four chips plus a chip reading "+2".
        int visibleCount = Math.min(superItems.size(), SUPER_INTEREST_VISIBLE_COUNT);
        for (int i = 0; i < visibleCount; i++) {
            superInterestHBox.getChildren().add(createSuperInterestShortcut(superItems.get(i)));
        }
        if (superItems.size() > SUPER_INTEREST_VISIBLE_COUNT) {
            // subList is a view of superItems; the "more" chip uses it only for its size.
            List<ContactItem> hidden = superItems.subList(SUPER_INTEREST_VISIBLE_COUNT, superItems.size());
            superInterestHBox.getChildren().add(createSuperInterestMoreShortcut(hidden));
        }
    }

    /**
     * Fixed-size chip: a 40 px avatar with rounded corners filled through bindContactAvatar, and
     * one line of name clipped to SUPER_INTEREST_TEXT_WIDTH. The full name is in the tooltip, and
     * a click opens the chat.
     */
    private Node createSuperInterestShortcut(ContactItem item) {
        VBox box = new VBox(6);
        box.getStyleClass().add("super-interest-chip");
        box.setAlignment(Pos.TOP_CENTER);
        box.setMinWidth(62);
        box.setPrefWidth(68);
        box.setMaxWidth(68);
        box.setMinHeight(68);
        box.setPrefHeight(68);

        ImageView avatar = new ImageView();
        avatar.setFitWidth(40);
        avatar.setFitHeight(40);
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(40, 40);
        clip.setArcWidth(14);
        clip.setArcHeight(14);
        avatar.setClip(clip);
        bindContactAvatar(item, avatar);

        String fullName = resolveContactDisplayName(item);
        Text name = new Text(fullName);
        name.getStyleClass().add("super-interest-name");
        applyLockedTextFont(name, 14, FontWeight.BOLD);
        // The name is measured only after the locked font is applied, so the cut point matches the
        // font actually drawn.
        name.setText(ellipsizeSingleLine(fullName, name.getFont(), SUPER_INTEREST_TEXT_WIDTH));

        TextFlow textFlow = new TextFlow(name);
        textFlow.setTextAlignment(TextAlignment.CENTER);
        textFlow.setMinWidth(SUPER_INTEREST_TEXT_WIDTH);
        textFlow.setPrefWidth(SUPER_INTEREST_TEXT_WIDTH);
        textFlow.setMaxWidth(SUPER_INTEREST_TEXT_WIDTH);
        textFlow.setMinHeight(20);
        textFlow.setPrefHeight(20);
        textFlow.setMaxHeight(20);

        StackPane textWrap = new StackPane(textFlow);
        textWrap.setAlignment(Pos.CENTER);
        textWrap.setMinWidth(SUPER_INTEREST_TEXT_WIDTH);
        textWrap.setPrefWidth(SUPER_INTEREST_TEXT_WIDTH);
        textWrap.setMaxWidth(SUPER_INTEREST_TEXT_WIDTH);
        textWrap.setMinHeight(20);
        textWrap.setPrefHeight(20);
        textWrap.setMaxHeight(20);

        box.getChildren().addAll(avatar, textWrap);
        Tooltip.install(box, new Tooltip(fullName));
        box.setOnMouseClicked(event -> openSuperInterestChat(item));
        return box;
    }

    /**
     * Built from the first five items, one more than the visible count. For each it joins the
     * lowercased JID, rank id, avatar path and display name, so a change to any of these forces a
     * rebuild. Null or empty lists, and hidden strips, all give "hidden".
     */
    private String buildSuperInterestStripSignature(boolean show, List<ContactItem> superItems) {
        if (!show || superItems == null || superItems.isEmpty()) {
            return "hidden";
        }
        return "visible|" + superItems.stream()
                .limit(SUPER_INTEREST_VISIBLE_COUNT + 1L)
                .map(item -> String.join(":",
                        StringUtils.defaultString(resolveContactJidKey(item)).toLowerCase(Locale.ROOT),
                        String.valueOf(item == null ? 0 : item.getSuperInterestRankId()),
                        StringUtils.defaultString(item == null ? "" : item.getAvatarPath()),
                        StringUtils.defaultString(resolveContactDisplayName(item))))
                .collect(Collectors.joining("|"));
    }

    /**
     * Same size as a contact chip but with a circle holding "+N". A click opens the summary dialog
     * with a freshly sorted full list, not only the hidden part.
     */
    private Node createSuperInterestMoreShortcut(List<ContactItem> hiddenItems) {
        VBox box = new VBox(6);
        box.getStyleClass().add("super-interest-chip");
        box.setAlignment(Pos.TOP_CENTER);
        box.setMinWidth(62);
        box.setPrefWidth(68);
        box.setMaxWidth(68);
        box.setMinHeight(68);
        box.setPrefHeight(68);

        StackPane circle = new StackPane();
        circle.getStyleClass().add("super-interest-more-circle");
        circle.setMinSize(40, 40);
        circle.setPrefSize(40, 40);
        circle.setMaxSize(40, 40);
        // The count is the size of the hidden part only, meaning contacts after the first
        // SUPER_INTEREST_VISIBLE_COUNT.
        Label count = new Label("+" + hiddenItems.size());
        count.getStyleClass().add("super-interest-more-count");
        circle.getChildren().add(count);

        String moreText = BelieveManager.getI18nUtil().get("menu.more");
        Text more = new Text(moreText);
        more.getStyleClass().add("super-interest-name");
        more.getStyleClass().add("super-interest-more-label");
        applyLockedTextFont(more, 14, FontWeight.BOLD);
        more.setText(ellipsizeSingleLine(moreText, more.getFont(), SUPER_INTEREST_TEXT_WIDTH));

        TextFlow textFlow = new TextFlow(more);
        textFlow.setTextAlignment(TextAlignment.CENTER);
        textFlow.setMinWidth(SUPER_INTEREST_TEXT_WIDTH);
        textFlow.setPrefWidth(SUPER_INTEREST_TEXT_WIDTH);
        textFlow.setMaxWidth(SUPER_INTEREST_TEXT_WIDTH);
        textFlow.setMinHeight(20);
        textFlow.setPrefHeight(20);
        textFlow.setMaxHeight(20);

        StackPane textWrap = new StackPane(textFlow);
        textWrap.setAlignment(Pos.CENTER);
        textWrap.setMinWidth(SUPER_INTEREST_TEXT_WIDTH);
        textWrap.setPrefWidth(SUPER_INTEREST_TEXT_WIDTH);
        textWrap.setMaxWidth(SUPER_INTEREST_TEXT_WIDTH);
        textWrap.setMinHeight(20);
        textWrap.setPrefHeight(20);
        textWrap.setMaxHeight(20);

        box.getChildren().addAll(circle, textWrap);
        box.setOnMouseClicked(event -> showSuperInterestSummaryDialog(getSortedSuperInterestItems()));
        return box;
    }

    /**
     * Works on a copy of personalItems with group-chat contacts, group titles and nulls removed,
     * keeping those flagged as super interest. Sorts by rank id ascending and puts non-positive
     * ranks last. Example: ranks 3, 0, 2 come out as 2, 3, 0. The stream sort is stable, so equal
     * ranks keep their list order.
     */
    private List<ContactItem> getSortedSuperInterestItems() {
        return stripSavedGroupContacts(new ArrayList<>(personalItems)).stream()
                .filter(item -> item != null && !item.isGroupTitle() && !item.isGroupChatContact())
                .filter(SuperInterestSupport::isSuperInterest)
                .sorted(Comparator.comparingInt(item -> item.getSuperInterestRankId() > 0
                        ? item.getSuperInterestRankId()
                        : Integer.MAX_VALUE))
                .collect(Collectors.toList());
    }

    /**
     * The contacts that may be picked in the manage dialog: non-blank JIDs, other than the
     * signed-in user, that ContactInteractionPolicy reports as friends. Both sides are normalized
     * before comparing.
     */
    private List<ContactItem> getEditableSuperInterestContacts() {
        String selfBareJid = ContactInteractionPolicy.normalizeBareJid(
                BelieveManager.getSessionManager().getStrUserBareJid());
        return stripSavedGroupContacts(new ArrayList<>(personalItems)).stream()
                .filter(item -> item != null && !item.isGroupTitle() && !item.isGroupChatContact())
                .filter(item -> {
                    String jid = ContactInteractionPolicy.normalizeBareJid(resolveContactJidKey(item));
                    return StringUtils.isNotBlank(jid)
                            && !StringUtils.equalsIgnoreCase(jid, selfBareJid)
                            && ContactInteractionPolicy.isFriend(jid);
                })
                .collect(Collectors.toList());
    }

    /**
     * A bottom sheet of cards for every super-interest contact, in rank order. A card closes the
     * sheet and opens that chat, and the manage button switches to the editing sheet. Empty or
     * null input shows nothing.
     */
    private void showSuperInterestSummaryDialog(List<ContactItem> superItems) {
        if (superItems == null || superItems.isEmpty()) {
            return;
        }
        // Returns null when the page has no window yet; the dialog is then skipped.
        javafx.stage.Stage stage = createSuperInterestBottomStage(420);
        if (stage == null) {
            return;
        }

        boolean darkMode = isDarkMode();
        StackPane overlay = createSuperInterestOverlay(stage, darkMode);
        VBox panel = createSuperInterestPanel(darkMode, 390);
        StackPane.setAlignment(panel, Pos.BOTTOM_CENTER);

        BorderPane header = new BorderPane();
        header.setMinHeight(42);
        Label title = new Label(i18nOrDefault("super.focus.my.title", "我的超級關注"));
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: 800; -fx-text-fill: "
                + (darkMode ? "#F4F7FF" : "#111827") + ";");
        Button closeButton = createSuperInterestTextButton(i18nOrDefault("main.profile.btnClose", "關閉"), false, darkMode);
        closeButton.setOnAction(e -> stage.close());
        Button manageButton = createSuperInterestTextButton(i18nOrDefault("super.focus.manageList", "管理清單"), true, darkMode);
        // The summary is closed before the manage sheet opens. createSuperInterestBottomStage
        // would close the tracked stage anyway, but closing here first keeps the order explicit.
        manageButton.setOnAction(e -> {
            stage.close();
            showSuperInterestManageDialog();
        });
        header.setLeft(closeButton);
        header.setCenter(title);
        header.setRight(manageButton);
        BorderPane.setAlignment(title, Pos.CENTER);

        FlowPane grid = new FlowPane(22, 18);
        grid.setPadding(new Insets(8, 8, 10, 8));
        grid.setPrefWrapLength(440);
        for (ContactItem item : superItems) {
            grid.getChildren().add(createSuperInterestDialogCard(item, () -> {
                stage.close();
                openSuperInterestChat(item);
            }, darkMode));
        }

        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);
        scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        panel.getChildren().addAll(header, scrollPane);
        overlay.getChildren().add(panel);
        stage.setScene(createTransparentScene(overlay, stage));
        stage.show();
    }

    /**
     * Edits a working copy only. selectedByJid starts with the current super-interest contacts in
     * rank order, keyed by normalized JID, and nothing is sent until Save. The insertion order of
     * the map becomes the new rank order.
     */
    private void showSuperInterestManageDialog() {
        javafx.stage.Stage stage = createSuperInterestBottomStage(660);
        if (stage == null) {
            return;
        }
        boolean darkMode = isDarkMode();
        StackPane overlay = createSuperInterestOverlay(stage, darkMode);
        VBox panel = createSuperInterestPanel(darkMode, 620);
        StackPane.setAlignment(panel, Pos.BOTTOM_CENTER);

        LinkedHashMap<String, ContactItem> selectedByJid = new LinkedHashMap<>();
        for (ContactItem item : getSortedSuperInterestItems()) {
            String jid = normalizeContactJid(item);
            if (StringUtils.isNotBlank(jid)) {
                selectedByJid.put(jid, item);
            }
        }
        List<ContactItem> editableContacts = getEditableSuperInterestContacts();
        // One-element array so the chip and row click lambdas can set it.
        final boolean[] changed = {false};

        Button saveButton = createSuperInterestTextButton(BelieveManager.getI18nUtil().get("save"), true, darkMode);
        saveButton.setDisable(true);
        Label countLabel = new Label();
        countLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: 700; -fx-text-fill: "
                + (darkMode ? "#B7C0D3" : "#5F6678") + ";");
        HBox selectedHBox = new HBox(12);
        selectedHBox.setAlignment(Pos.CENTER_LEFT);
        ScrollPane selectedScroll = new ScrollPane(selectedHBox);
        selectedScroll.setFitToHeight(true);
        selectedScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        selectedScroll.setVbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);
        selectedScroll.setMinHeight(96);
        selectedScroll.setPrefHeight(108);
        selectedScroll.setStyle("-fx-background-color: transparent; -fx-background: transparent;");

        ListView<ContactItem> contactListView = new ListView<>();
        contactListView.setItems(FXCollections.observableArrayList(editableContacts));
        contactListView.setStyle("-fx-background-color: transparent; -fx-control-inner-background: transparent;");

        // Held in an array so the lambda can call itself: each remove chip it builds re-runs this
        // same refresh after removing its contact.
        Runnable[] refreshSelectedArea = new Runnable[1];
        refreshSelectedArea[0] = () -> {
            // The maximum of 8 is filled into the template twice around the current count.
            // Example: three picks read "最多可設置8位，已選擇（3 / 8）" with the fallback template.
            countLabel.setText(String.format(
                    i18nOrDefault("super.focus.maxSelected", "最多可設置%d位，已選擇（%d / %d）"),
                    8,
                    selectedByJid.size(),
                    8));
            selectedHBox.getChildren().clear();
            if (selectedByJid.isEmpty()) {
                Label empty = new Label(i18nOrDefault("super.focus.emptySelected", "尚未選擇"));
                empty.setStyle("-fx-font-size: 13px; -fx-text-fill: " + (darkMode ? "#8C95A8" : "#8790A3") + ";");
                selectedHBox.getChildren().add(empty);
            } else {
                for (ContactItem selected : selectedByJid.values()) {
                    selectedHBox.getChildren().add(createSelectedSuperInterestChip(selected, () -> {
                        String jid = normalizeContactJid(selected);
                        // remove returns null when the JID was already gone, which avoids a
                        // needless refresh and keeps Save unchanged.
                        if (selectedByJid.remove(jid) != null) {
                            changed[0] = true;
                            saveButton.setDisable(false);
                            refreshSelectedArea[0].run();
                            contactListView.refresh();
                        }
                    }, darkMode));
                }
            }
            contactListView.refresh();
        };

        // Cells read the selection from selectedByJid on every update, so
        // contactListView.refresh() is enough to redraw check marks. Empty cells drop their click
        // handler because cells are reused.
        contactListView.setCellFactory(listView -> new javafx.scene.control.ListCell<>() {
            @Override
            protected void updateItem(ContactItem item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setGraphic(null);
                    setText(null);
                    setOnMouseClicked(null);
                    return;
                }
                String jid = normalizeContactJid(item);
                boolean selected = selectedByJid.containsKey(jid);
                HBox row = createSuperInterestManageRow(item, selected, darkMode);
                setGraphic(row);
                setText(null);
                setStyle("-fx-background-color: " + (selected
                        ? (darkMode ? "#303852" : "#F2F5FF")
                        : "transparent") + ";");
                setOnMouseClicked(event -> {
                    // Contacts with no usable JID cannot be toggled, since the map is keyed by
                    // JID.
                    if (StringUtils.isBlank(jid)) {
                        return;
                    }
                    if (selectedByJid.containsKey(jid)) {
                        selectedByJid.remove(jid);
                    } else {
                        // Adding a ninth contact is refused with a toast and leaves the selection
                        // and the Save button unchanged.
                        if (selectedByJid.size() >= 8) {
                            UIManager.toast(BelieveManager.getI18nUtil().get("super.focus.limit"));
                            return;
                        }
                        selectedByJid.put(jid, item);
                    }
                    changed[0] = true;
                    saveButton.setDisable(false);
                    refreshSelectedArea[0].run();
                });
            }
        });

        BorderPane header = new BorderPane();
        Button cancelButton = createSuperInterestTextButton(BelieveManager.getI18nUtil().get("cancel"), false, darkMode);
        cancelButton.setOnAction(e -> stage.close());
        Label title = new Label(i18nOrDefault("super.focus.my.title", "我的超級關注"));
        title.setStyle("-fx-font-size: 18px; -fx-font-weight: 800; -fx-text-fill: "
                + (darkMode ? "#F4F7FF" : "#111827") + ";");
        // Takes a snapshot of the map values in insertion order, so later edits do not affect a
        // save already running.
        saveButton.setOnAction(e -> saveSuperInterestSelection(stage, new ArrayList<>(selectedByJid.values()), saveButton));
        header.setLeft(cancelButton);
        header.setCenter(title);
        header.setRight(saveButton);
        BorderPane.setAlignment(title, Pos.CENTER);

        Label friendsTitle = new Label(i18nOrDefault("super.focus.myFriends", "我的好友"));
        friendsTitle.setStyle("-fx-font-size: 13px; -fx-font-weight: 700; -fx-text-fill: "
                + (darkMode ? "#AEB7C8" : "#7B8396") + ";");

        panel.getChildren().addAll(header, countLabel, selectedScroll, friendsTitle, contactListView);
        VBox.setVgrow(contactListView, javafx.scene.layout.Priority.ALWAYS);
        overlay.getChildren().add(panel);
        stage.setScene(createTransparentScene(overlay, stage));
        // Filled once before showing, so the count label and the empty hint are correct on the
        // first frame.
        refreshSelectedArea[0].run();
        stage.show();
    }

    /**
     * Makes a transparent, window-modal stage exactly over the owner window, so its overlay can
     * dim the whole window. Minimum height is the smaller of the owner height and the panel height
     * plus 40. The onHidden handler clears the field only when it still refers to this stage, so
     * closing an older stage does not forget a newer one.
     */
    private javafx.stage.Stage createSuperInterestBottomStage(double panelHeight) {
        if (contentArea == null || contentArea.getScene() == null || contentArea.getScene().getWindow() == null) {
            return null;
        }
        if (superInterestDialogStage != null) {
            superInterestDialogStage.close();
        }
        javafx.stage.Window owner = contentArea.getScene().getWindow();
        javafx.stage.Stage stage = new javafx.stage.Stage(javafx.stage.StageStyle.TRANSPARENT);
        stage.initOwner(owner);
        stage.initModality(javafx.stage.Modality.WINDOW_MODAL);
        stage.setX(owner.getX());
        stage.setY(owner.getY());
        stage.setWidth(owner.getWidth());
        stage.setHeight(owner.getHeight());
        stage.setMinHeight(Math.min(owner.getHeight(), panelHeight + 40));
        stage.setOnHidden(e -> {
            if (superInterestDialogStage == stage) {
                superInterestDialogStage = null;
            }
        });
        superInterestDialogStage = stage;
        return stage;
    }

    /**
     * The overlay is dimmed more in dark mode. A click closes the stage only when it lands on the
     * overlay itself, so clicks inside the panel do not close it.
     */
    private StackPane createSuperInterestOverlay(javafx.stage.Stage stage, boolean darkMode) {
        StackPane overlay = new StackPane();
        overlay.setPadding(new Insets(0, 28, 22, 28));
        overlay.setPrefSize(stage.getWidth(), stage.getHeight());
        overlay.setStyle("-fx-background-color: rgba(0, 0, 0, " + (darkMode ? "0.56" : "0.38") + ");");
        overlay.setOnMouseClicked(e -> {
            if (e.getTarget() == overlay) {
                stage.close();
            }
        });
        return overlay;
    }

    private VBox createSuperInterestPanel(boolean darkMode, double preferredHeight) {
        VBox panel = new VBox(14);
        panel.setPadding(new Insets(18, 24, 22, 24));
        panel.setMaxWidth(580);
        panel.setPrefHeight(preferredHeight);
        panel.setMaxHeight(preferredHeight);
        panel.setStyle("-fx-background-color: " + (darkMode ? "#242A36" : "#FFFFFF") + ";"
                + "-fx-background-radius: 18;"
                + "-fx-border-color: " + (darkMode ? "rgba(255,255,255,0.10)" : "rgba(15,23,42,0.10)") + ";"
                + "-fx-border-radius: 18;"
                + "-fx-effect: dropshadow(gaussian, rgba(0,0,0,0.28), 24, 0.18, 0, 8);");
        return panel;
    }

    /**
     * The scene fill is transparent so that only the overlay's dim colour and the rounded panel
     * are drawn over the owner window.
     */
    private Scene createTransparentScene(StackPane overlay, javafx.stage.Stage stage) {
        Scene scene = new Scene(overlay, stage.getWidth(), stage.getHeight());
        scene.setFill(Color.TRANSPARENT);
        return scene;
    }

    /**
     * Accent buttons get a filled background and accent text, other buttons stay transparent; each
     * style has a light and a dark variant.
     */
    private Button createSuperInterestTextButton(String text, boolean accent, boolean darkMode) {
        Button button = new Button(text);
        button.setMinHeight(32);
        button.setPadding(new Insets(0, 12, 0, 12));
        button.setStyle("-fx-background-color: " + (accent ? (darkMode ? "#365DFF" : "#EEF2FF") : "transparent") + ";"
                + "-fx-background-radius: 16;"
                + "-fx-border-color: transparent;"
                + "-fx-text-fill: " + (accent ? (darkMode ? "#FFFFFF" : "#3D4DF5") : (darkMode ? "#D9DEEA" : "#263044")) + ";"
                + "-fx-font-size: 13px;-fx-font-weight: 700;");
        return button;
    }

    private Node createSuperInterestDialogCard(ContactItem item, Runnable action, boolean darkMode) {
        VBox card = new VBox(8);
        card.setAlignment(Pos.CENTER);
        card.setMinWidth(86);
        card.setPrefWidth(94);
        card.setMaxWidth(100);
        ImageView avatar = createSuperInterestAvatar(item, 52, 18);
        Label name = new Label(resolveContactDisplayName(item));
        name.setMaxWidth(94);
        name.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        name.setTooltip(new Tooltip(resolveContactDisplayName(item)));
        name.setStyle("-fx-font-size: 13px; -fx-font-weight: 600; -fx-text-fill: "
                + (darkMode ? "#F4F7FF" : "#1B2436") + ";");
        card.getChildren().addAll(avatar, name);
        card.setOnMouseClicked(e -> {
            if (action != null) {
                action.run();
            }
        });
        return card;
    }

    /**
     * The red "-" label sits at the avatar's top-left. Its click is consumed so it does not also
     * reach handlers further up.
     */
    private Node createSelectedSuperInterestChip(ContactItem item, Runnable onRemove, boolean darkMode) {
        VBox chip = new VBox(6);
        chip.setAlignment(Pos.CENTER);
        chip.setMinWidth(72);
        chip.setPrefWidth(80);
        chip.setMaxWidth(86);
        StackPane avatarWrap = new StackPane();
        ImageView avatar = createSuperInterestAvatar(item, 48, 16);
        Label remove = new Label("-");
        remove.setAlignment(Pos.CENTER);
        remove.setMinSize(18, 18);
        remove.setPrefSize(18, 18);
        remove.setMaxSize(18, 18);
        remove.setStyle("-fx-background-color: #E40050;-fx-background-radius: 9;-fx-text-fill: white;-fx-font-size: 16px;-fx-font-weight: 900;");
        StackPane.setAlignment(remove, Pos.TOP_LEFT);
        remove.setOnMouseClicked(e -> {
            e.consume();
            if (onRemove != null) {
                onRemove.run();
            }
        });
        avatarWrap.getChildren().addAll(avatar, remove);
        Label name = new Label(resolveContactDisplayName(item));
        name.setMaxWidth(76);
        name.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        name.setStyle("-fx-font-size: 12px; -fx-font-weight: 600; -fx-text-fill: "
                + (darkMode ? "#EEF2FF" : "#151A28") + ";");
        chip.getChildren().addAll(avatarWrap, name);
        return chip;
    }

    /**
     * The star badge shows the contact's saved super-interest state, while the check mark shows
     * the pending choice in the open dialog. The two can differ until Save succeeds.
     */
    private HBox createSuperInterestManageRow(ContactItem item, boolean selected, boolean darkMode) {
        HBox row = new HBox(12);
        row.setAlignment(Pos.CENTER_LEFT);
        row.setPadding(new Insets(8, 12, 8, 12));
        StackPane avatarWrap = new StackPane(createSuperInterestAvatar(item, 44, 14));
        if (SuperInterestSupport.isSuperInterest(item)) {
            Label badge = new Label("★");
            badge.setAlignment(Pos.CENTER);
            badge.setMinSize(17, 17);
            badge.setPrefSize(17, 17);
            badge.setMaxSize(17, 17);
            badge.setStyle("-fx-background-color: #4C64F4;-fx-background-radius: 9;-fx-text-fill: white;-fx-font-size: 10px;-fx-font-weight: 900;");
            StackPane.setAlignment(badge, Pos.BOTTOM_RIGHT);
            avatarWrap.getChildren().add(badge);
        }
        Label name = new Label(resolveContactDisplayName(item));
        name.setMaxWidth(310);
        name.setTextOverrun(javafx.scene.control.OverrunStyle.ELLIPSIS);
        name.setStyle("-fx-font-size: 15px; -fx-font-weight: 700; -fx-text-fill: "
                + (darkMode ? "#F5F7FF" : "#141827") + ";");
        Region spacer = new Region();
        HBox.setHgrow(spacer, javafx.scene.layout.Priority.ALWAYS);
        Label check = new Label(selected ? "✓" : "");
        check.setAlignment(Pos.CENTER);
        check.setMinSize(24, 24);
        check.setPrefSize(24, 24);
        check.setMaxSize(24, 24);
        check.setStyle("-fx-background-color: " + (selected ? "#5661F2" : "transparent") + ";"
                + "-fx-background-radius: 12;"
                + "-fx-border-color: " + (selected ? "transparent" : (darkMode ? "#7F89A1" : "#6C74E8")) + ";"
                + "-fx-border-radius: 12;-fx-text-fill: white;-fx-font-size: 15px;-fx-font-weight: 900;");
        row.getChildren().addAll(avatarWrap, name, spacer, check);
        return row;
    }

    /**
     * Square avatar clipped to rounded corners of the given arc, filled through the shared avatar
     * loader.
     */
    private ImageView createSuperInterestAvatar(ContactItem item, double size, double radius) {
        ImageView avatar = new ImageView();
        avatar.setFitWidth(size);
        avatar.setFitHeight(size);
        javafx.scene.shape.Rectangle clip = new javafx.scene.shape.Rectangle(size, size);
        clip.setArcWidth(radius);
        clip.setArcHeight(radius);
        avatar.setClip(clip);
        bindContactAvatar(item, avatar);
        return avatar;
    }

    /**
     * Disables Save, then builds normalized, non-blank, distinct JIDs in selection order. distinct
     * keeps the first occurrence, so the order is kept as rank order. The batch call runs on a
     * daemon thread. On success the ranks are applied locally, the sheet closes and a notice
     * shows; on failure Save is enabled again and the failure status is reported.
     */
    private void saveSuperInterestSelection(javafx.stage.Stage stage,
                                            List<ContactItem> selectedItems,
                                            Button saveButton) {
        if (saveButton != null) {
            saveButton.setDisable(true);
        }
        List<String> selectedJids = selectedItems.stream()
                .map(this::resolveContactJidKey)
                .map(SuperInterestSupport::normalizeBareJid)
                .filter(StringUtils::isNotBlank)
                .distinct()
                .collect(Collectors.toList());
        Thread saveThread = new Thread(() -> {
            SuperInterestSupport.BatchResult result = SuperInterestSupport.setSuperInterestMembers(selectedJids);
            Platform.runLater(() -> {
                if (result.success()) {
                    applySuperInterestSelection(selectedJids);
                    if (stage != null) {
                        stage.close();
                    }
                    PromptBox.showNotification(
                            BelieveManager.getSessionManager().getStageGlobal(),
                            BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                            i18nOrDefault("super.focus.save.success", "已儲存"),
                            true, 300, 100);
                } else {
                    if (saveButton != null) {
                        saveButton.setDisable(false);
                    }
                    showSuperInterestBatchResult(result);
                }
            });
        }, "contacts-super-interest-batch-save");
        saveThread.setDaemon(true);
        saveThread.start();
    }

    /**
     * Maps the batch status to a message key: limit reached, not found, or a generic failure for
     * every other status.
     */
    private void showSuperInterestBatchResult(SuperInterestSupport.BatchResult result) {
        String messageKey;
        if (result.status() == SuperInterestSupport.Status.LIMIT_REACHED) {
            messageKey = "super.focus.limit";
        } else if (result.status() == SuperInterestSupport.Status.NOT_FOUND) {
            messageKey = "super.focus.notFound";
        } else {
            messageKey = "super.focus.failed";
        }
        PromptBox.showNotification(
                BelieveManager.getSessionManager().getStageGlobal(),
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                BelieveManager.getI18nUtil().get(messageKey),
                true, 300, 100);
    }

    /**
     * Numbers the saved JIDs from 2 upwards in order, skipping blanks and duplicates. Example: [a,
     * b, a, c] gives a=2, b=3, c=4. The ranks go to both the personal and team lists so stars and
     * ordering match in every view. Contacts absent from the map lose their flag and get rank 0.
     */
    private void applySuperInterestSelection(List<String> selectedJids) {
        Map<String, Integer> rankByJid = new LinkedHashMap<>();
        int rank = 2;
        for (String selectedJid : selectedJids) {
            String normalized = SuperInterestSupport.normalizeBareJid(selectedJid);
            if (StringUtils.isNotBlank(normalized) && !rankByJid.containsKey(normalized)) {
                rankByJid.put(normalized, rank++);
            }
        }
        applySuperInterestSelection(personalItems, rankByJid);
        applySuperInterestSelection(teamItems, rankByJid);
        personalListView.refresh();
        teamListView.refresh();
        refreshSuperInterestStrip();
        // Pushes the changed flags to the right pane if it is showing a contact.
        if (selectedListItem != null && contactController != null) {
            contactController.updateData(selectedListItem);
        }
    }

    /**
     * Group title rows are skipped; every other row is set from rankByJid, including rows that get
     * cleared.
     */
    private void applySuperInterestSelection(ObservableList<ContactItem> items, Map<String, Integer> rankByJid) {
        if (items == null) {
            return;
        }
        for (ContactItem item : items) {
            if (item == null || item.isGroupTitle()) {
                continue;
            }
            String jid = normalizeContactJid(item);
            Integer rank = rankByJid.get(jid);
            item.setSuperInterest(rank != null);
            item.setSuperInterestRankId(rank == null ? 0 : rank);
        }
    }

    private String normalizeContactJid(ContactItem item) {
        return SuperInterestSupport.normalizeBareJid(resolveContactJidKey(item));
    }

    /**
     * False when no session manager exists; otherwise the style mode is compared with "dark"
     * ignoring case.
     */
    private boolean isDarkMode() {
        return BelieveManager.getSessionManager() != null
                && "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
    }

    /**
     * Contacts without a resolvable JID are ignored. Super-interest chats always open as
     * one-to-one chats (group flag false).
     */
    private void openSuperInterestChat(ContactItem item) {
        if (item == null || StringUtils.isBlank(resolveContactJidKey(item))) {
            return;
        }
        ChatBelieve.openChatRoom(
                resolveContactJidKey(item),
                resolveContactDisplayName(item),
                false,
                rightPane);
    }

    /**
     * Safe to call repeatedly. The personal list is filled from the session cache when empty,
     * lists and listeners are bound only once, and the strip is redrawn. The roster refresh then
     * starts at most once, in the background, and the pending-friend badge is refreshed.
     */
    public void loadDataContact() {
        seedPersonalItemsFromSessionCache();
        bindContactListsOnce();
        refreshSuperInterestStrip();

        // UI 优先：后台刷新 roster 与小红点，不阻塞联系人首屏显示
        refreshInitRosterAsyncOnce();
        refreshCount();
    }

    /**
     * The first call sets items, cell factories and selection listeners for each list. Later calls
     * only re-attach a list when a list view holds a different list instance than the field.
     */
    private void bindContactListsOnce() {
        if (!contactListsBound) {
            personalListView.setItems(personalItems);
            groupListView.setItems(groupItems);
            teamListView.setItems(teamItems);
            factoryServiceListView.setItems(factoryServiceItems);

            personalListView.setCellFactory(param -> new ListItemCell());
            groupListView.setCellFactory(param -> new ListItemCell());
            teamListView.setCellFactory(param -> new TeamListItemCell());

            // 选中项变化时更新右侧面板
            personalListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null && !newVal.isGroupTitle()) {
                    handleContactSelection(newVal);
                }
            });
            teamListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null && !newVal.isGroupTitle()) {
                    handleContactSelection(newVal);
                }
            });
            groupListView.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
                if (newVal != null && !newVal.isGroupTitle()) {
                    handleContactSelection(newVal);
                }
            });
            contactListsBound = true;
            return;
        }

        if (personalListView.getItems() != personalItems) {
            personalListView.setItems(personalItems);
        }
        if (teamListView.getItems() != teamItems) {
            teamListView.setItems(teamItems);
        }
        if (groupListView.getItems() != groupItems) {
            groupListView.setItems(groupItems);
        }
        if (factoryServiceListView.getItems() != factoryServiceItems) {
            factoryServiceListView.setItems(factoryServiceItems);
        }
    }

    /**
     * The flag is set before the thread starts, so a quick second call cannot start a second
     * refresh.
     */
    private void refreshInitRosterAsyncOnce() {
        if (initRosterRefreshStarted) {
            return;
        }
        initRosterRefreshStarted = true;
        Thread t = new Thread(ContactsUtils::updateInitRoster, "contacts-init-roster-refresh");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Remembers the item in both selectedListItem and pendingRightPaneItem. Group-chat contacts
     * open their chat room straight in the right pane; everyone else gets the contact detail pane.
     */
    private void handleContactSelection(ContactItem item) {
        if (item == null || item.isGroupTitle()) {
            return;
        }
        selectedListItem = item;
        pendingRightPaneItem = item;

        if (item.isGroupChatContact()) {
            ChatBelieve.openChatRoom(item.getStrJid(), item.getName(), true, rightPane);
            return;
        }

        updateRightPane(item);
    }

    /**
     * Clicking a row that is already selected fires no selection change, so that case calls
     * handleContactSelection directly to reopen or refresh the pane. Otherwise selecting the row
     * triggers the listener. A negative index falls back to selecting by item.
     */
    private void selectOrRefreshContact(ListView<ContactItem> listView, ContactItem item, int index) {
        if (listView == null || item == null || item.isGroupTitle()) {
            return;
        }

        if (index >= 0 && listView.getSelectionModel().getSelectedIndex() == index) {
            handleContactSelection(item);
            return;
        }

        if (index >= 0) {
            listView.getSelectionModel().select(index);
        } else {
            listView.getSelectionModel().select(item);
        }
    }

    /**
     * 个人列表为空时，优先用会话中已缓存的联系人列表填充。
     */
    private void seedPersonalItemsFromSessionCache() {
        // Existing items are never overwritten here; seeding only fills an empty list.
        if (!personalItems.isEmpty()) {
            return;
        }

        List<ContactItem> cached = BelieveManager.getSessionManager().getContactList();
        if (cached == null || cached.isEmpty()) {
            return;
        }

        // Keeps header rows, and keeps contacts only when their name is non-blank. Group-chat
        // contacts are then removed, since they belong in the group list.
        List<ContactItem> filtered = cached.stream()
                .filter(item -> item != null
                        && (item.isGroupTitle() || (item.getName() != null && !item.getName().trim().isEmpty())))
                .collect(Collectors.toList());
        if (!filtered.isEmpty()) {
            personalItems.setAll(stripSavedGroupContacts(filtered));
        }
    }

    private List<ContactItem> normalizePersonalItems(List<ContactItem> baseItems) {
        return stripSavedGroupContacts(baseItems);
    }

    /**
     * Returns a new mutable list every time, empty for null or empty input. Nulls and group-chat
     * contacts are dropped.
     */
    private List<ContactItem> stripSavedGroupContacts(List<ContactItem> items) {
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }
        return items.stream()
                .filter(item -> item != null)
                .filter(item -> !item.isGroupChatContact())
                .collect(Collectors.toCollection(ArrayList::new));
    }

    /**
     * Rows come newest first from the DAO. Duplicate room JIDs keep only their first, newest row,
     * and blank ones are skipped. If the DAO throws, the error is logged and whatever was built so
     * far is returned.
     */
    private List<ContactItem> loadGroupContactItems() {
        List<ContactItem> result = new ArrayList<>();
        try {
            List<com.zentaria.f914.models.MUCBaseInfor> groups = MUCBaseInforDAO.findAllOrderByDatatimeDesc();
            if (groups == null || groups.isEmpty()) {
                return result;
            }
            Set<String> seenRoomIds = new LinkedHashSet<>();
            for (com.zentaria.f914.models.MUCBaseInfor mucBaseInfor : groups) {
                if (mucBaseInfor == null || StringUtils.isBlank(mucBaseInfor.getRoomJid())) {
                    continue;
                }
                if (!seenRoomIds.add(mucBaseInfor.getRoomJid())) {
                    continue;
                }
                ContactItem item = toGroupContactItem(mucBaseInfor);
                if (item != null) {
                    result.add(item);
                }
            }
        } catch (Exception ex) {
            logger.warn("loadGroupContactItems failed", ex);
        }
        return result;
    }

    /**
     * The title is the subject, else the channel title, else the room JID. The avatar is the group
     * head, else the channel image; a failure reading the group head is ignored. Any other
     * failure, such as an unparsable JID, is logged and gives null, so the caller skips the room.
     */
    private ContactItem toGroupContactItem(com.zentaria.f914.models.MUCBaseInfor mucBaseInfor) {
        try {
            String roomJid = mucBaseInfor.getRoomJid();
            if (StringUtils.isBlank(roomJid)) {
                return null;
            }
            com.zentaria.f914.models.ChatChannel chatChannel = com.zentaria.f914.dao.ChatChannelDAO.findById(roomJid);
            String title = StringUtils.defaultIfBlank(
                    mucBaseInfor.getSubject(),
                    chatChannel == null ? "" : chatChannel.getTitle()
            );
            if (StringUtils.isBlank(title)) {
                title = roomJid;
            }
            String avatarPath = "";
            try {
                avatarPath = ChatHeadUtils.getGroupHead(roomJid);
            } catch (Exception ignore) {
            }
            if (StringUtils.isBlank(avatarPath) && chatChannel != null) {
                avatarPath = chatChannel.getImg();
            }
            ContactItem contactItem = new ContactItem();
            contactItem.setJid(JidCreate.bareFrom(roomJid));
            contactItem.setStrJid(roomJid);
            // userNO is the part before "@". Example: "room42@conf" gives "room42", and a JID
            // without "@" is used whole.
            contactItem.setUserNO(roomJid.contains("@") ? roomJid.substring(0, roomJid.indexOf('@')) : roomJid);
            contactItem.setName(title);
            contactItem.setNickname(title);
            contactItem.setRemark(title);
            contactItem.setAvatarPath(avatarPath);
            contactItem.setGroupChatContact(true);
            contactItem.setGroupTitle(false);
            return contactItem;
        } catch (Exception ex) {
            logger.warn("toGroupContactItem failed roomId={}", mucBaseInfor == null ? null : mucBaseInfor.getRoomJid(), ex);
            return null;
        }
    }

    /**
     * Sorted by section ("#" first, then A to Z), then by pinyin, then by name, all ignoring case.
     * A header row is inserted wherever the section changes. Example: groups "Alpha", "Beta" and
     * one whose name starts with a digit give #, digit group, A, Alpha, B, Beta.
     */
    private List<ContactItem> buildGroupListItems() {
        List<ContactItem> groups = loadGroupContactItems();
        groups.sort(Comparator
                .comparingInt((ContactItem item) -> groupSectionRank(resolveGroupSection(item)))
                .thenComparing(item -> StringUtils.defaultString(com.zentaria.f914.util.ContactsUtils.getPinyin(item.getName())), String.CASE_INSENSITIVE_ORDER)
                .thenComparing(item -> StringUtils.defaultString(item.getName()), String.CASE_INSENSITIVE_ORDER));

        List<ContactItem> result = new ArrayList<>();
        String currentSection = null;
        for (ContactItem group : groups) {
            String section = resolveGroupSection(group);
            if (!StringUtils.equals(section, currentSection)) {
                result.add(new ContactItem(section, true));
                currentSection = section;
            }
            result.add(group);
        }
        return result;
    }

    /**
     * Uses the first pinyin letter of the name; anything outside A to Z, including null names,
     * goes under "#".
     */
    private String resolveGroupSection(ContactItem item) {
        char initial = com.zentaria.f914.util.ContactsUtils.getFirstPinyinChar(item == null ? null : item.getName());
        return initial >= 'A' && initial <= 'Z' ? String.valueOf(initial) : "#";
    }

    /**
     * "#" ranks 0, "A" ranks 1 and "Z" ranks 26, so "#" sorts before the letters.
     */
    private int groupSectionRank(String section) {
        return "#".equals(section) ? 0 : (section.charAt(0) - 'A') + 1;
    }

    private void refreshGroupContactsAsync() {
        if (!groupListRefreshCoalescer.requestRefresh()) {
            return;
        }
        startGroupContactsRefresh();
    }

    /**
     * The placeholder change is posted to the FX thread because this can run from a background
     * callback. Building runs on a daemon thread. The results, the empty or failed placeholder,
     * and the chained restart are all applied on the FX thread. A failure leaves the list empty
     * and shows the failure placeholder.
     */
    private void startGroupContactsRefresh() {
        Platform.runLater(() -> groupListView.setPlaceholder(
                new Label(i18nOrDefault("contact.groups.loading", "群組載入中…"))));
        Thread refreshThread = new Thread(() -> {
            List<ContactItem> loadedItems = Collections.emptyList();
            Exception failure = null;
            try {
                loadedItems = buildGroupListItems();
            } catch (Exception ex) {
                failure = ex;
                logger.warn("Unable to refresh group contacts", ex);
            }
            List<ContactItem> finalLoadedItems = loadedItems;
            Exception finalFailure = failure;
            Platform.runLater(() -> {
                groupItems.setAll(finalLoadedItems);
                groupListView.setPlaceholder(new Label(finalFailure == null
                        ? i18nOrDefault("contact.groups.empty", "目前沒有群組")
                        : i18nOrDefault("contact.groups.loadFailed", "群組載入失敗")));
                groupListView.refresh();
                if (groupListRefreshCoalescer.completeRefresh()) {
                    startGroupContactsRefresh();
                }
            });
        }, "contacts-group-list-refresh");
        refreshThread.setDaemon(true);
        refreshThread.start();
    }

    /**
     * 显示主loading
     */
    public void showLoading() {
        // Created on first use and added at most once, so repeated calls do not stack several
        // indicators.
        if (loadingPane == null) {
            loadingPane = com.zentaria.f914.util.ProgressUtil.createLoadingIndicator();
        }
        if (contentArea != null && !contentArea.getChildren().contains(loadingPane)) {
            contentArea.getChildren().add(loadingPane);
        }
    }

    /**
     * 隐藏主loading
     */
    public void hideLoading() {
        if (loadingPane != null && contentArea != null) {
            contentArea.getChildren().remove(loadingPane);
        }
    }

    /**
     * 新的好友Button
     *
     * @param event
     */
    @FXML
    private void handleNewFriendButton(ActionEvent event) {
        searchField.setText("");
        // 新好友入口复用搜索Popup，但按本地联系人列表模式展示
        newFriendPopupMode = true;
        updatePopupData();
        performSearch(false, "");
        logger.info("[CONTACTS_BTN] 「新的好友」按鈕被點擊");
    }

    /**
     * 创建群组
     *
     * @param event
     */
    @FXML
    private void handleCreateGroupButton(ActionEvent event) {
        openCreateGroupDialog();
        logger.info("[CONTACTS_BTN] 「創建群組」按鈕被點擊");
    }

    /**
     * 生活频道
     * 打开生活频道面板
     *
     * @param event
     */
    @FXML
    private void handleLifeChannelButton(ActionEvent event) {
        logger.info("[CONTACTS_BTN] 「生活頻道」按鈕被點擊");
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/contacts/LifeChannelPanel.fxml"));
            Node lifeChannelPanel = loader.load();
            LifeChannelPanelController lcController = loader.getController();
            if (rightPane != null) {
                lcController.setExternalRightPane(rightPane);
                rightPane.getChildren().setAll(lifeChannelPanel);
                if (!contentArea.getChildren().contains(personalListView)) {
                    contentArea.getChildren().setAll(personalListView, groupListView, teamListView, factoryServicePane);
                }
            } else {
                contentArea.getChildren().setAll(lifeChannelPanel);
            }
            // 清空已选项
            clearCellSelection();
        } catch (java.io.IOException e) {
            logger.error("[BelieveTrace][ContactsController][lifeChannel] load FXML failed", e);
        }
    }

    /**
     * 設置搜索功能
     * 为searchField添加事件监听器和弹窗处理
     */
    private void setupSearchFunctionality() {
        // Hint text
        searchField.setPromptText(BelieveManager.getI18nUtil().get("search"));

        // Click on input box: search again if it has text
        searchField.setOnMouseClicked(event -> {
            ensureContactSearchPopup();
            if (StringUtils.isNotBlank(searchField.getText())){
                performSearch(true, searchField.getText());
            }
        });

        // Listen Enter key
        searchField.setOnAction(event -> triggerContactSearch());

        searchField.focusedProperty().addListener((obs, oldVal, isFocused) -> {
            if (isFocused) {
                ensureContactSearchPopup();
            }
        });
    }

    /**
     * Builds the popup only when it or its container is missing, so focus and click events do not
     * rebuild it each time.
     */
    private void ensureContactSearchPopup() {
        if (searchResultPopup == null || popupContent == null) {
            updatePopupData(); // Update Popup data
        }
    }

    /**
     * Enter leaves new-friend mode, so the popup switches to server search results.
     */
    private void triggerContactSearch() {
        newFriendPopupMode = false;
        ensureContactSearchPopup();
        performSearch(true, searchField.getText()); // Execute search
    }

    /**
     * Update Popup data
     */
    public void updatePopupData() {
        if (searchResultPopup != null) {
            logger.info("開始清除數據");
            searchResultPopup.getContent().clear();
            searchResultPopup.hide();
        }
        // popup初始化
        searchResultPopup = new Popup();
        searchResultPopup.setAutoHide(true);
        searchResultListView.setItems(searchResultItems);
        searchResultListView.setCellFactory(param -> new SearchResultCell());
        searchResultListView.getStyleClass().add("search-popup-list-view");
        searchResultListView.setPrefWidth(CONTACT_SEARCH_POPUP_WIDTH); // 设置ListView宽度
        searchResultListView.setMaxWidth(CONTACT_SEARCH_POPUP_WIDTH);

        // 包装容器
        popupContent = new VBox(searchResultListView);

        // 添加键盘Enter事件处理
        // popup内容添加Listen
        popupContent.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                performSearch(true, searchField.getText()); // 直接触发搜索
                event.consume();
            }
        });


        if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
            popupContent.getStylesheets().add(getClass().getResource("/contacts/SearchPopup.css").toExternalForm());
        }else if ("dark".equals(BelieveManager.getSessionManager().getStyleMode())) {
            popupContent.getStylesheets().add(getClass().getResource("/contacts/SearchPopup-dark.css").toExternalForm());
        }


        popupContent.getStyleClass().add("search-popup-container");
        popupContent.setPrefWidth(CONTACT_SEARCH_POPUP_WIDTH); // 与 ListView 一致
        popupContent.setMaxWidth(CONTACT_SEARCH_POPUP_WIDTH);

        // Set Popup content
        searchResultPopup.getContent().add(popupContent);
    }

    /**
     * 更新Popup主题
     *
     * @param cssFile CSS文件路径
     */
    public void updatePopupTheme(String cssFile) {
        if (popupContent != null) {
            popupContent.getStylesheets().clear();
            popupContent.getStylesheets().add(Objects.requireNonNull(getClass().getResource(cssFile)).toExternalForm()); // 重新加载样式
        }
    }

    /**
     * 查詢方法
     *
     * @param query
     */
    private void performSearch(boolean isSearch, String query) {
        logger.info("開始查詢：{}", query);
        // Cleared straight away so results from the previous query are not shown while the new one
        // loads.
        searchResultItems.clear();
        if (isSearch) {
            newFriendPopupMode = false;
        }

        if (isSearch) {
            if (searchResultPopup.isShowing()) {
                searchResultPopup.hide(); // 关闭弹出框
            }
            if (query == null || query.trim().isEmpty()) {
                return;
            }
        }

        Thread searchThread = new Thread(() -> {
            try {
                List<UserInfo> users;
                if (isSearch) {
                    users = BelieveAPI.getSearchSipUser(query);
                } else {
                    users = ContactsUtils.loadDBRoster();
                }

                RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
                // 每次查询前刷新好友列表
                rosterBelieve.reload();
                List<UserInfo> finalUsers;
                if (isSearch) {
                    Map<BareJid, CivetRosterItem> entries = rosterBelieve.getEntrys();
                    List<UserInfo> usersRoster = com.zentaria.f914.util.ContactsUtils.searchUsersRoster(entries, query);
                    finalUsers = com.zentaria.f914.util.ContactsUtils.mergedUserInfo(users, usersRoster);
                } else {
                    finalUsers = users;
                }
                Platform.runLater(() -> {
                    try {
                        searchResultItems.clear();
                        for (UserInfo user : finalUsers) {
                            try {
                                // The bare JID is userNo and domain joined directly. Entries found
                                // in the roster are marked as friends (flag 1). In search mode the
                                // others get flag 0 (add button); in new-friend mode they keep
                                // their stored flag. A failed lookup is logged and the user is
                                // still listed.
                                CivetRosterItem civetRosterItem = rosterBelieve.getEntry(JidCreate.bareFrom(user.getUserNo() + user.getDomain()));
                                if (civetRosterItem == null) {
                                    if (isSearch) {
                                        user.setBtnflag(0); // 还不是好友
                                    }
                                }else {
                                    user.setBtnflag(1); // 已经是好友
                                }
                            } catch (Exception e) {
                                // Unable to check roster
                                LogSanitizer.logException(e);
                            }
                            searchResultItems.add(user); // 將Object用戶直接添加到清單
                        }

                        if (searchResultItems.isEmpty()) {
                            javafx.stage.Stage stage = (javafx.stage.Stage) searchField.getScene().getWindow();
                            PromptBox.showNotification(stage, BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"), BelieveManager.getI18nUtil().get("contact.Search.noRecord"), true, 330, 80);
                            return;
                        }
                        logger.info("開始顯示：{}", searchResultItems);
                        // The popup is anchored under the field's bottom-left corner, shifted 55
                        // px left and 5 px down. Focus returns to the field so typing can go on.
                        Point2D p = searchField.localToScreen(0, searchField.getHeight());
                        searchResultPopup.show(searchField, p.getX() - 55, p.getY() + 5);
                        searchField.requestFocus();
                    } catch (Exception e) {
                        // Failed to update pop-up data
                        LogSanitizer.logException(e);
                    }
                });
            } catch (Exception ex) {
                LogSanitizer.logException(ex);
            }
        });
        searchThread.setDaemon(true);
        searchThread.start();
    }
    // 辅助方法：安全获取字符串（避免空指针）
    private static String safe(String s) {
        return s == null ? "" : s.toLowerCase();
    }

    private String buildSearchResultTargetJid(UserInfo item) {
        if (item == null) {
            return "";
        }
        String userNo = StringUtils.defaultString(item.getUserNo()).trim();
        String domain = StringUtils.defaultString(item.getDomain()).trim();
        if (userNo.isEmpty()) {
            return "";
        }
        if (domain.isEmpty()) {
            return userNo;
        }
        if (domain.startsWith("@")) {
            return userNo + domain;
        }
        return userNo + "@" + domain;
    }

    /**
     * Order of preference: the parsed Jid in unescaped form, then strJid, then userNO, all
     * trimmed, and "" when none is set. An exception while reading the Jid is swallowed and the
     * next choice is tried.
     */
    private String resolveContactJidKey(ContactItem item) {
        if (item == null) {
            return "";
        }
        try {
            if (item.getJid() != null) {
                return StringUtils.defaultString(item.getJid().asUnescapedString()).trim();
            }
        } catch (Exception ignore) {
        }
        if (StringUtils.isNotBlank(item.getStrJid())) {
            return item.getStrJid().trim();
        }
        if (StringUtils.isNotBlank(item.getUserNO())) {
            return item.getUserNO().trim();
        }
        return "";
    }

    /**
     * Uses the preferred name from ContactsUtils, trimmed, and falls back to the JID key when that
     * is blank.
     */
    private String resolveContactDisplayName(ContactItem item) {
        if (item == null) {
            return "";
        }
        String displayName = ContactsUtils.resolvePreferredDisplayName(item);
        if (StringUtils.isNotBlank(displayName)) {
            return displayName.trim();
        }
        String jidKey = resolveContactJidKey(item);
        return StringUtils.defaultIfBlank(jidKey, "");
    }

    /**
     * The request key is stored on the view first, so any older pending load no longer matches it.
     * A cached or session image is set at once. Otherwise the placeholder is shown and the view is
     * added as a waiter; a new load is queued only when none is already running for the key. When
     * it finishes, every waiter that still carries the key gets the image.
     */
    private void bindContactAvatar(ContactItem item, ImageView imageView) {
        if (imageView == null) {
            return;
        }

        String requestKey = buildContactAvatarRequestKey(item);
        imageView.getProperties().put(CONTACT_AVATAR_REQUEST_KEY, requestKey);

        Image fastImage = getFastContactAvatar(item, requestKey);
        if (fastImage != null) {
            imageView.setImage(fastImage);
            return;
        }

        imageView.setImage(getContactAvatarPlaceholder(item));
        // addIfAbsent stops a cell that is redrawn several times from being listed twice for the
        // same key.
        contactAvatarWaiters.computeIfAbsent(requestKey, ignored -> new CopyOnWriteArrayList<>()).addIfAbsent(imageView);
        // add returns false when a load for this key is already running; this view then waits for
        // that load.
        if (!contactAvatarInFlight.add(requestKey)) {
            return;
        }

        CONTACT_AVATAR_EXECUTOR.execute(() -> {
            Image loadedImage = null;
            try {
                loadedImage = loadContactAvatarBlocking(item);
                if (loadedImage != null) {
                    contactAvatarCache.put(requestKey, loadedImage);
                }
            } catch (Exception ex) {
                logger.debug("[BelieveTrace][ContactsController][avatar] load failed key={}", requestKey, ex);
            } finally {
                // Cleared in finally so a failed load lets the next bind try again instead of
                // leaving the key stuck.
                contactAvatarInFlight.remove(requestKey);
            }
            Image finalImage = loadedImage;
            Platform.runLater(() -> {
                // Waiters are removed even when loading failed. Those views keep the placeholder
                // until they are bound again.
                CopyOnWriteArrayList<ImageView> waiters = contactAvatarWaiters.remove(requestKey);
                if (finalImage == null || waiters == null) {
                    return;
                }
                for (ImageView waiter : waiters) {
                    if (requestKey.equals(waiter.getProperties().get(CONTACT_AVATAR_REQUEST_KEY))) {
                        waiter.setImage(finalImage);
                    }
                }
            });
        });
    }

    /**
     * Checks the controller cache first, then, for person contacts only, the session image memory,
     * copying a hit into the cache. Group avatars are never taken from session memory and always
     * go through the background load.
     */
    private Image getFastContactAvatar(ContactItem item, String requestKey) {
        Image cached = contactAvatarCache.get(requestKey);
        if (cached != null) {
            return cached;
        }
        if (item == null || item.isGroupChatContact()) {
            return null;
        }
        Image sessionMemory = BelieveManager.getSessionManager().getCacheImageIconIfPresent(resolveContactJidKey(item));
        if (sessionMemory != null) {
            contactAvatarCache.put(requestKey, sessionMemory);
        }
        return sessionMemory;
    }

    /**
     * Runs on the avatar pool. Group chats use the chat-head loader with their room JID; people
     * use the session icon cache with their JID key and avatar path.
     */
    private Image loadContactAvatarBlocking(ContactItem item) {
        if (item == null) {
            return null;
        }
        if (item.isGroupChatContact()) {
            return ChatHeadUtils.getChatHead(true, item.getStrJid(), item.getAvatarPath());
        }
        return BelieveManager.getSessionManager().getCacheImageIcon(resolveContactJidKey(item), item.getAvatarPath());
    }

    /**
     * Groups whose avatar path holds the removed-group marker get the removed-group image; other
     * groups get the default group image, and people the default avatar.
     */
    private Image getContactAvatarPlaceholder(ContactItem item) {
        if (item != null && item.isGroupChatContact()) {
            if ("__REMOVED_GROUP__".equals(item.getAvatarPath())) {
                return ChatHeadUtils.getRemovedGroupAvatarImage();
            }
            return ChatHeadUtils.getDefaultGroupAvatarImage();
        }
        return BelieveManager.getSessionManager().getDefaultAvatarImage();
    }

    /**
     * Example: "person|ann@host|/img/a.png". The avatar path is part of the key, so a changed
     * avatar causes a new load instead of a cached hit. Null items share the key "empty".
     */
    private String buildContactAvatarRequestKey(ContactItem item) {
        if (item == null) {
            return "empty";
        }
        String type = item.isGroupChatContact() ? "group" : "person";
        String jid = item.isGroupChatContact()
                ? StringUtils.defaultString(item.getStrJid())
                : resolveContactJidKey(item);
        return type + "|" + StringUtils.defaultString(jid).trim().toLowerCase(Locale.ROOT)
                + "|" + StringUtils.defaultString(item.getAvatarPath()).trim();
    }

    private void showSearchActionBlockedPrompt() {
        PromptBox.showNotification(
                BelieveManager.getSessionManager().getStageGlobal(),
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                BelieveManager.getI18nUtil().get("contact.action.blocked.contactService"),
                true, 260, 100);
    }

    /**
     * 搜索默认只开放已经激活的联系人，避免未激活用户仍出现下一步操作。
     */
    private boolean isSearchUserActivated(UserInfo item) {
        if (item == null) {
            return false;
        }
        return item.getStatus() != 0;
    }

    /**
     * Logs every click decision through BelieveAPI with its reason code. In new-friend mode a cell
     * state snapshot is logged as well.
     */
    private void logSearchActivationDecision(String scene, UserInfo item, boolean activated) {
        com.zentaria.f914.util.BelieveAPI.appendContactSearchActivationDecision(
                scene,
                item,
                activated,
                resolveSearchActivationReason(item));
        if (newFriendPopupMode) {
            logNewFriendPopupCellState(scene, item, activated);
        }
    }

    /**
     * Builds a contact snapshot for the row's JID so the log records what the contact record
     * looked like at that moment.
     */
    private void logNewFriendPopupCellState(String phase, UserInfo item, boolean activated) {
        if (!newFriendPopupMode || item == null) {
            return;
        }
        ContactItem snapshot = com.zentaria.f914.util.ContactsUtils.completionContactItem(
                buildSearchResultTargetJid(item),
                item.getUserNo()
        );
        com.zentaria.f914.util.BelieveAPI.appendNewFriendPopupCellState(
                phase,
                item,
                activated,
                resolveSearchActivationReason(item),
                snapshot
        );
    }

    /**
     * Reason codes match the activation rule: "item_null", "status_0", or "status_nonzero".
     */
    private String resolveSearchActivationReason(UserInfo item) {
        if (item == null) {
            return "item_null";
        }
        if (item.getStatus() == 0) {
            return "status_0";
        }
        return "status_nonzero";
    }

    private double resolveSearchPopupNameMaxWidth() {
        return newFriendPopupMode ? NEW_FRIEND_POPUP_NAME_MAX_WIDTH : SEARCH_POPUP_NAME_MAX_WIDTH;
    }

    private String getUnactivatedUserToastMessage() {
        return i18nOrDefault("contact.user.notActivated.toast", "此用戶尚未激活");
    }

    /**
     * Returns without setup when the combo or list is missing from the FXML. Picking a factory in
     * the combo re-filters the service list, and a null selection is ignored.
     */
    private void setupFactoryServiceList() {
        if (factorySelectorCombo == null || factoryServiceListView == null) {
            return;
        }
        factorySelectorCombo.setItems(factoryServiceOptions);
        factorySelectorCombo.setCellFactory(listView -> createFactoryOptionCell());
        factorySelectorCombo.setButtonCell(createFactoryOptionCell());
        factorySelectorCombo.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
            if (newItem != null) {
                applyFactorySelection(newItem);
            }
        });

        factoryServiceListView.setItems(factoryServiceItems);
        factoryServiceListView.setCellFactory(listView -> new FactoryServiceCell());
        factoryServiceListView.setPlaceholder(new Label(i18nOrDefault("factory.service.empty", "目前沒有廠區服務資料")));
    }

    /**
     * Used both for the dropdown rows and for the button cell, so the closed combo shows the same
     * "area | factory" text.
     */
    private ListCell<FactoryAreaTelInfo> createFactoryOptionCell() {
        return new ListCell<>() {
            {
                getStyleClass().add("factory-service-option-cell");
            }

            @Override
            protected void updateItem(FactoryAreaTelInfo item, boolean empty) {
                super.updateItem(item, empty);
                setText(empty || item == null ? "" : formatFactoryOption(item));
            }
        };
    }

    /**
     * Gives "area  |  factory" in the current language, or only the factory name when the area is
     * blank.
     */
    private String formatFactoryOption(FactoryAreaTelInfo item) {
        if (item == null) {
            return "";
        }
        String lang = currentLanguageCode();
        String area = StringUtils.defaultIfBlank(item.getAreaByLanguage(lang), "");
        String factory = item.getFactoryDisplayName(lang);
        return StringUtils.isBlank(area) ? factory : area + "  |  " + factory;
    }

    /**
     * Shows the factory pane under the personal tab: sub-navigation and search stay visible, while
     * the shortcut cards and strip are hidden. Both the personal and factory-service buttons are
     * marked selected. Data is loaded only on the first visit.
     */
    @FXML
    private void showFactoryServiceContent() {
        if (!contentArea.getChildren().contains(factoryServicePane)) {
            contentArea.getChildren().setAll(personalListView, groupListView, teamListView, factoryServicePane);
        }
        personalListView.setVisible(false);
        groupListView.setVisible(false);
        teamListView.setVisible(false);
        factoryServicePane.setVisible(true);
        factoryServicePane.setManaged(true);
        setPersonalNavigationVisible(true);
        setPersonalShortcutsVisible(false);
        setSearchVisible(true);
        selectButton(personalButton);
        deselectButton(teamButton);
        selectButton(factoryServiceButton);
        deselectButton(myFriendsButton);
        deselectButton(groupsButton);
        refreshSuperInterestStrip();
        if (!factoryServiceLoaded) {
            loadFactoryServiceData(false);
        }
    }

    /**
     * Shows the database cache right away, then fetches remote changes since the saved timestamp,
     * stores them, and re-reads the database. Example: a saved time gives its epoch milliseconds
     * as a string, and no saved time gives "". On failure the cached rows stay, and an error text
     * appears only when there were none.
     */
    private void loadFactoryServiceData(boolean forceRefresh) {
        if (factoryServiceLoading && !forceRefresh) {
            return;
        }
        factoryServiceLoading = true;
        showFactoryLoading(true);
        Thread loader = new Thread(() -> {
            List<FactoryAreaTelInfo> cached = FactoryServiceTelsDAO.findAll();
            // Passed with finishedLoading false so the spinner stays up until the remote step
            // ends.
            if (!cached.isEmpty()) {
                Platform.runLater(() -> updateFactoryServiceData(cached, false, ""));
            }
            try {
                Timestamp savedTime = GetDataFromTimeDAO.selectDataTimeByDataType(FACTORY_AREA_TEL_DATA_TYPE);
                String updateTime = savedTime == null ? "" : String.valueOf(savedTime.getTime());
                List<FactoryAreaTelInfo> remote = BelieveAPI.getFactoryAreaTelInfos(updateTime);
                if (remote != null && !remote.isEmpty()) {
                    FactoryServiceTelsDAO.saveOrUpdateAll(remote);
                }
                List<FactoryAreaTelInfo> latest = FactoryServiceTelsDAO.findAll();
                Platform.runLater(() -> updateFactoryServiceData(latest, true, ""));
            } catch (Exception ex) {
                logger.warn("[BelieveTrace][ContactsController][FactoryService] load failed", ex);
                Platform.runLater(() -> {
                    String message = cached.isEmpty()
                            ? i18nOrDefault("factory.service.loadFailed", "無法載入廠區服務，請稍後再試")
                            : "";
                    updateFactoryServiceData(cached, true, message);
                });
            }
        }, "factory-service-loader");
        loader.setDaemon(true);
        loader.start();
    }

    /**
     * Replaces the full data set, rebuilds the sorted factory options and selects one. The
     * explicit applyFactorySelection covers the case where the combo's selected item does not
     * change, so its listener does not fire. Only a call with finishedLoading true marks loading
     * as done.
     */
    private void updateFactoryServiceData(List<FactoryAreaTelInfo> items,
                                          boolean finishedLoading,
                                          String errorMessage) {
        allFactoryServiceItems.clear();
        if (items != null) {
            allFactoryServiceItems.addAll(items);
        }
        List<FactoryAreaTelInfo> options = buildDistinctFactoryOptions(allFactoryServiceItems);
        options.sort(Comparator.comparing(this::formatFactoryOption, String.CASE_INSENSITIVE_ORDER));
        factoryServiceOptions.setAll(options);
        // An empty option list disables the combo so there is nothing to pick.
        factorySelectorCombo.setDisable(options.isEmpty());

        FactoryAreaTelInfo selected = chooseFactorySelection(options);
        if (selected != null) {
            factorySelectorCombo.getSelectionModel().select(selected);
            applyFactorySelection(selected);
        } else {
            factoryServiceItems.clear();
            factoryServiceAreaLabel.setText("");
        }

        if (finishedLoading) {
            factoryServiceLoaded = true;
            factoryServiceLoading = false;
            showFactoryLoading(false);
        }
        if (StringUtils.isNotBlank(errorMessage)) {
            showFactoryStatus(errorMessage);
        } else {
            showFactoryStatus(factoryServiceOptions.isEmpty()
                    ? i18nOrDefault("factory.service.empty", "目前沒有廠區服務資料")
                    : "");
        }
    }

    /**
     * One option per factory code plus the factory name in the current language; the first
     * matching row is kept. Rows with a blank code are skipped. Example: three rows with code F1
     * and the same name give a single option.
     */
    private List<FactoryAreaTelInfo> buildDistinctFactoryOptions(List<FactoryAreaTelInfo> items) {
        if (items == null || items.isEmpty()) {
            return new ArrayList<>();
        }
        LinkedHashMap<String, FactoryAreaTelInfo> distinct = new LinkedHashMap<>();
        String lang = currentLanguageCode();
        for (FactoryAreaTelInfo item : items) {
            if (item == null || StringUtils.isBlank(item.getFactoryCode())) {
                continue;
            }
            distinct.putIfAbsent(item.getFactoryCode() + "|" + item.getFactoryByLanguage(lang), item);
        }
        return new ArrayList<>(distinct.values());
    }

    /**
     * Keeps the current choice when an option for the same factory is still listed. Otherwise
     * tries the signed-in user's area, phone area and country, in that order, against every
     * localized factory and area name. If nothing matches, the first option is used.
     */
    private FactoryAreaTelInfo chooseFactorySelection(List<FactoryAreaTelInfo> options) {
        if (options == null || options.isEmpty()) {
            return null;
        }
        FactoryAreaTelInfo current = factorySelectorCombo.getSelectionModel().getSelectedItem();
        if (current != null) {
            for (FactoryAreaTelInfo option : options) {
                if (sameFactory(option, current)) {
                    return option;
                }
            }
        }
        VCardInfo self = loadSelfVCard();
        if (self != null) {
            List<String> hints = List.of(
                    StringUtils.defaultString(self.getArea()),
                    StringUtils.defaultString(self.getPhoneArea()),
                    StringUtils.defaultString(self.getCountry())
            );
            for (String hint : hints) {
                if (StringUtils.isBlank(hint)) {
                    continue;
                }
                for (FactoryAreaTelInfo option : options) {
                    if (matchesFactoryHint(option, hint)) {
                        return option;
                    }
                }
            }
        }
        return options.get(0);
    }

    /**
     * Returns null when no JID is signed in or the lookup throws, so selection falls back to the
     * first option.
     */
    private VCardInfo loadSelfVCard() {
        try {
            String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
            if (StringUtils.isBlank(selfJid)) {
                return null;
            }
            return VCardInfoDAO.findByJid(com.zentaria.f914.util.ContactInteractionPolicy.normalizeBareJid(selfJid));
        } catch (Exception ex) {
            logger.debug("[BelieveTrace][ContactsController][FactoryService] load self vcard failed", ex);
            return null;
        }
    }

    /**
     * Case-insensitive equality with any localized factory or area name. equalsIgnoreCase treats a
     * null field as no match for a non-blank hint.
     */
    private boolean matchesFactoryHint(FactoryAreaTelInfo option, String hint) {
        String normalizedHint = StringUtils.trimToEmpty(hint);
        return StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryCN())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryEN())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryJP())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryTW())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryVI())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryTA())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryKN())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getFactoryMX())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaCN())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaEN())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaJP())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaTW())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaVI())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaTA())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaKN())
                || StringUtils.equalsIgnoreCase(normalizedHint, option.getAreaMX());
    }

    /**
     * Same code and same name in the current language, ignoring case, with nulls read as "".
     */
    private boolean sameFactory(FactoryAreaTelInfo left, FactoryAreaTelInfo right) {
        return left != null
                && right != null
                && StringUtils.equalsIgnoreCase(
                StringUtils.defaultString(left.getFactoryCode()),
                StringUtils.defaultString(right.getFactoryCode()))
                && StringUtils.equalsIgnoreCase(
                StringUtils.defaultString(left.getFactoryByLanguage(currentLanguageCode())),
                StringUtils.defaultString(right.getFactoryByLanguage(currentLanguageCode())));
    }

    /**
     * Sets the area label and fills the list with this factory's services, deduplicated by the DAO
     * helper and sorted by window name in the current language. The empty message is held back
     * while loading, so it does not flash before data arrives.
     */
    private void applyFactorySelection(FactoryAreaTelInfo selected) {
        if (selected == null) {
            return;
        }
        String lang = currentLanguageCode();
        factoryServiceAreaLabel.setText(StringUtils.defaultIfBlank(selected.getAreaByLanguage(lang), ""));
        List<FactoryAreaTelInfo> distinctServices = FactoryServiceTelsDAO.distinctByFactoryCodeAndFactoryName(
                allFactoryServiceItems,
                selected.getFactoryCode(),
                selected.getFactoryByLanguage(lang)
        );
        factoryServiceItems.setAll(distinctServices.stream()
                .sorted(Comparator.comparing(item -> StringUtils.defaultString(item.getWindowByLanguage(lang)), String.CASE_INSENSITIVE_ORDER))
                .collect(java.util.stream.Collectors.toList()));
        boolean empty = factoryServiceItems.isEmpty() && !factoryServiceLoading;
        showFactoryStatus(empty ? i18nOrDefault("factory.service.empty", "目前沒有廠區服務資料") : "");
    }

    /**
     * While loading, the shared pane shows the spinner with a loading text; when finished the pane
     * and its text are hidden.
     */
    private void showFactoryLoading(boolean loading) {
        if (factoryServiceLoadingPane == null || factoryServiceStatusLabel == null) {
            return;
        }
        factoryServiceLoadingPane.setVisible(loading);
        factoryServiceLoadingPane.setManaged(loading);
        if (factoryServiceProgressIndicator != null) {
            factoryServiceProgressIndicator.setVisible(loading);
            factoryServiceProgressIndicator.setManaged(loading);
        }
        factoryServiceStatusLabel.setText(loading
                ? i18nOrDefault("factory.service.loading", "正在載入廠區服務...")
                : "");
        factoryServiceStatusLabel.setVisible(loading);
        factoryServiceStatusLabel.setManaged(loading);
    }

    /**
     * Reuses the loading pane to show a message with the spinner hidden. A blank message hides the
     * pane completely.
     */
    private void showFactoryStatus(String message) {
        if (factoryServiceLoadingPane == null || factoryServiceStatusLabel == null) {
            return;
        }
        boolean show = StringUtils.isNotBlank(message);
        factoryServiceLoadingPane.setVisible(show);
        factoryServiceLoadingPane.setManaged(show);
        if (factoryServiceProgressIndicator != null) {
            factoryServiceProgressIndicator.setVisible(false);
            factoryServiceProgressIndicator.setManaged(false);
        }
        factoryServiceStatusLabel.setText(StringUtils.defaultString(message));
        factoryServiceStatusLabel.setVisible(show);
        factoryServiceStatusLabel.setManaged(show);
    }

    /**
     * Returns "" when no session manager exists, which the localized getters receive as the
     * language code.
     */
    private String currentLanguageCode() {
        return BelieveManager.getSessionManager() == null
                ? ""
                : BelieveManager.getSessionManager().getCurApiLanguage();
    }

    /**
     * Does nothing when the dial number is blank or the user declines. The window name falls back
     * to the number. Example: window "Clinic" with number 1234 fills the template as name, then
     * number. SIP call failures are logged and shown as a toast.
     */
    private void callFactoryServiceNumber(FactoryAreaTelInfo item) {
        if (item == null) {
            return;
        }
        String dialNumber = StringUtils.trimToEmpty(item.getDialNumber());
        if (StringUtils.isBlank(dialNumber)) {
            return;
        }
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        String name = StringUtils.defaultIfBlank(item.getWindowByLanguage(currentLanguageCode()), dialNumber);
        String message = String.format(
                i18nOrDefault("factory.service.callMessage", "是否撥打 %s（%s）？"),
                name,
                dialNumber
        );
        if (!DialogUtils.showConfirmDialog(
                i18nOrDefault("factory.service.callTitle", "撥打廠區服務"),
                message,
                null,
                darkMode)) {
            return;
        }
        try {
            SipManager.getInstance().startManualCall(dialNumber);
        } catch (Exception ex) {
            logger.warn("[BelieveTrace][ContactsController][FactoryService] sip call failed dialNumber={}", dialNumber, ex);
            UIManager.toast(i18nOrDefault("factory.service.sipUnavailable", "目前無法使用語音撥打，請稍後再試"));
        }
    }

    /**
     * Starts hidden and unmanaged so rows without super interest give it no space.
     */
    private Label createSuperFocusStar() {
        Label label = new Label("★");
        label.getStyleClass().add("contact-super-focus-star");
        label.setManaged(false);
        label.setVisible(false);
        return label;
    }

    /**
     * Shown only for real contacts (not group titles) flagged as super interest; hiding it also
     * unmanages it so the name can use the space.
     */
    private void updateSuperFocusStar(Label label, ContactItem item) {
        if (label == null) {
            return;
        }
        boolean visible = item != null
                && !item.isGroupTitle()
                && SuperInterestSupport.isSuperInterest(item);
        label.setVisible(visible);
        label.setManaged(visible);
    }

    /**
     * Offers the set or cancel super-interest item only on real contacts with a mutual roster
     * subscription who are not the signed-in user. Every other case clears the menu, since reused
     * cells may still carry one from an earlier item.
     */
    private void installSuperFocusContextMenu(ListCell<ContactItem> cell, ContactItem item) {
        if (cell == null || item == null || item.isGroupTitle() || item.isGroupChatContact()) {
            if (cell != null) {
                cell.setContextMenu(null);
            }
            return;
        }
        String targetJid = resolveContactJidKey(item);
        boolean isFriend = isRosterFriend(targetJid);
        boolean isSelf = StringUtils.equalsIgnoreCase(
                ContactInteractionPolicy.normalizeBareJid(targetJid),
                ContactInteractionPolicy.normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid()));
        if (!isFriend || isSelf) {
            cell.setContextMenu(null);
            return;
        }
        boolean enabled = SuperInterestSupport.isSuperInterest(item);
        MenuItem menuItem = new MenuItem(BelieveManager.getI18nUtil().get(
                enabled ? "super.focus.menu.cancel" : "super.focus.menu.set"));
        menuItem.setOnAction(e -> toggleSuperInterestFromList(item));
        cell.setContextMenu(new ContextMenu(menuItem));
    }

    /**
     * Needs a normalized JID containing "@" and a local roster entry with subscription "both". A
     * parse or lookup failure counts as not a friend.
     */
    private boolean isRosterFriend(String targetJid) {
        String normalizedTargetJid = ContactInteractionPolicy.normalizeBareJid(targetJid);
        if (StringUtils.isBlank(normalizedTargetJid) || !normalizedTargetJid.contains("@")) {
            return false;
        }
        try {
            org.jxmpp.jid.BareJid bareJid = org.jxmpp.jid.impl.JidCreate.bareFrom(normalizedTargetJid);
            com.zentaria.f914.models.CivetRosterItem rosterItem =
                    com.zentaria.f914.manager.RosterBelieve.getInstanceFor(BelieveManager.getConnection())
                            .getEntry(bareJid);
            return rosterItem != null && "both".equalsIgnoreCase(rosterItem.getSubscription());
        } catch (Exception ex) {
            logger.debug("[Contacts] local roster check failed jid={}", normalizedTargetJid, ex);
            return false;
        }
    }

    /**
     * The target state is worked out from the item at click time, and the server call runs on a
     * daemon thread. On success the flag and rank returned by the server are copied onto the item
     * and every affected view is redrawn. A result notice is shown in every case.
     */
    private void toggleSuperInterestFromList(ContactItem item) {
        if (item == null) {
            return;
        }
        String targetJid = resolveContactJidKey(item);
        boolean nextEnabled = !SuperInterestSupport.isSuperInterest(item);
        Thread t = new Thread(() -> {
            SuperInterestSupport.ToggleResult result =
                    SuperInterestSupport.setSuperInterest(targetJid, nextEnabled);
            Platform.runLater(() -> {
                if (result.success()) {
                    item.setSuperInterest(result.enabled());
                    item.setSuperInterestRankId(result.rank());
                    personalListView.refresh();
                    teamListView.refresh();
                    refreshSuperInterestStrip();
                    if (item.equals(selectedListItem) && contactController != null) {
                        contactController.updateData(item);
                    }
                }
                showSuperInterestResult(result);
            });
        }, "contacts-super-interest-toggle");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Success messages depend on whether the contact was set or cleared; failures map to limit
     * reached, not found, or generic failure.
     */
    private void showSuperInterestResult(SuperInterestSupport.ToggleResult result) {
        String messageKey;
        if (result.success()) {
            messageKey = result.enabled() ? "super.focus.set.success" : "super.focus.cancel.success";
        } else if (result.status() == SuperInterestSupport.Status.LIMIT_REACHED) {
            messageKey = "super.focus.limit";
        } else if (result.status() == SuperInterestSupport.Status.NOT_FOUND) {
            messageKey = "super.focus.notFound";
        } else {
            messageKey = "super.focus.failed";
        }
        PromptBox.showNotification(
                BelieveManager.getSessionManager().getStageGlobal(),
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                BelieveManager.getI18nUtil().get(messageKey),
                true, 300, 100);
    }

    /**
     * 個人
     */
    @FXML
    private void showPersonalContent() {
        showPersonalFriendsContent();
    }

    /**
     * The content area gets its four standard children back if something else replaced them. Only
     * the personal list is then shown, and the friends and personal buttons are selected.
     */
    @FXML
    private void showPersonalFriendsContent() {
        if (!contentArea.getChildren().contains(personalListView)) {
            contentArea.getChildren().setAll(personalListView, groupListView, teamListView, factoryServicePane);
        }
        personalListView.setVisible(true);
        groupListView.setVisible(false);
        teamListView.setVisible(false);
        factoryServicePane.setVisible(false);
        factoryServicePane.setManaged(false);
        setPersonalNavigationVisible(true);
        setPersonalShortcutsVisible(true);
        setSearchVisible(true);
        selectButton(personalButton);
        deselectButton(teamButton);
        selectButton(myFriendsButton);
        deselectButton(groupsButton);
        deselectButton(factoryServiceButton);
        refreshSuperInterestStrip();
    }

    /**
     * Shows the group list with search and shortcuts hidden, and starts a group reload every time
     * the tab is opened.
     */
    @FXML
    private void showGroupContent() {
        if (!contentArea.getChildren().contains(groupListView)) {
            contentArea.getChildren().setAll(personalListView, groupListView, teamListView, factoryServicePane);
        }
        personalListView.setVisible(false);
        groupListView.setVisible(true);
        teamListView.setVisible(false);
        factoryServicePane.setVisible(false);
        factoryServicePane.setManaged(false);
        setPersonalNavigationVisible(true);
        setPersonalShortcutsVisible(false);
        setSearchVisible(false);
        selectButton(personalButton);
        deselectButton(teamButton);
        deselectButton(myFriendsButton);
        selectButton(groupsButton);
        deselectButton(factoryServiceButton);
        refreshSuperInterestStrip();
        refreshGroupContactsAsync();
    }

    /**
     * 团队
     */
    @FXML
    private void showTeamContent() {
        if (!contentArea.getChildren().contains(teamListView)) {
            contentArea.getChildren().setAll(personalListView, groupListView, teamListView, factoryServicePane);
        }
        personalListView.setVisible(false);
        groupListView.setVisible(false);
        teamListView.setVisible(true);
        factoryServicePane.setVisible(false);
        factoryServicePane.setManaged(false);
        setPersonalNavigationVisible(false);
        setPersonalShortcutsVisible(false);
        setSearchVisible(false);
        selectButton(teamButton);
        deselectButton(personalButton);
        deselectButton(myFriendsButton);
        deselectButton(groupsButton);
        deselectButton(factoryServiceButton);
        refreshSuperInterestStrip();
        scheduleTeamListRefresh();
    }

    /**
     * Adds the class only once, then re-applies the font so the tab turns bold.
     */
    private void selectButton(Button button) {
        if (!button.getStyleClass().contains("selected")) {
            button.getStyleClass().add("selected");
        }
        applyToggleButtonTypography(button);
    }

    private void deselectButton(Button button) {
        if (button == null) {
            return;
        }
        // removeIf removes every copy of the class, even if it was added more than once.
        button.getStyleClass().removeIf("selected"::equals);
        applyToggleButtonTypography(button);
    }

    private void setPersonalNavigationVisible(boolean visible) {
        if (personalSubNavigation != null) {
            personalSubNavigation.setVisible(visible);
            personalSubNavigation.setManaged(visible);
        }
    }

    /**
     * Hiding also hides the super-interest strip. Showing leaves the strip alone, since
     * refreshSuperInterestStrip decides whether it appears.
     */
    private void setPersonalShortcutsVisible(boolean visible) {
        if (buttonScrollPane != null) {
            buttonScrollPane.setVisible(visible);
            buttonScrollPane.setManaged(visible);
        }
        if (!visible && superInterestStrip != null) {
            superInterestStrip.setVisible(false);
            superInterestStrip.setManaged(false);
        }
    }

    private void setSearchVisible(boolean visible) {
        if (contactsSearchBox != null) {
            contactsSearchBox.setVisible(visible);
            contactsSearchBox.setManaged(visible);
        }
    }

    /**
     * Does its roster work on the calling thread and posts list updates with runLater. First a
     * quick list goes up, from the session cache or else the database cache. Then the roster is
     * reloaded, locally accepted friends are merged back, and the full list replaces the quick
     * one. Each update also redraws the strip and hides the main loading.
     */
    public void personaDataLoad() {
        RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());

        if (BelieveManager.getSessionManager().getContactList() != null && !BelieveManager.getSessionManager().getContactList().isEmpty()) {
            List<ContactItem> quickFiltered = BelieveManager.getSessionManager().getContactList().stream()
                    .filter(item -> item != null && (item.isGroupTitle() || (item.getName() != null && !item.getName().trim().isEmpty())))
                    .collect(Collectors.toList());
            Platform.runLater(() -> {
                personalItems.setAll(normalizePersonalItems(quickFiltered));
                refreshSuperInterestStrip();
                hideLoading();
            });
        } else {
            List<ContactItem> quick = com.zentaria.f914.util.ContactsUtils.rosterBelieveFromDBCache(rosterBelieve, BelieveManager.getSessionManager().getUsername());
            if (quick != null && !quick.isEmpty()) {
                List<ContactItem> quickFiltered = quick.stream()
                        .filter(item -> item != null && (item.isGroupTitle() || (item.getName() != null && !item.getName().trim().isEmpty())))
                        .collect(Collectors.toList());
                Platform.runLater(() -> {
                    personalItems.setAll(normalizePersonalItems(quickFiltered));
                    refreshSuperInterestStrip();
                    hideLoading();
                });
            }
        }

        // 刷新好友列表
        try {
            rosterBelieve.reload();
        } catch (Exception ex) {
            logger.warn("personaDataLoad roster reload failed", ex);
        }
        // Merging saved accepted friends before converting lets friends accepted on this device
        // appear even if the reloaded roster lacks them.
        reconcileAcceptedFriends(rosterBelieve);

        // 用户直接获取roster并刷新
        List<ContactItem> contactItemList = com.zentaria.f914.util.ContactsUtils.rosterBelieveToContactNoCache(rosterBelieve, BelieveManager.getSessionManager().getUsername());
        if (contactItemList == null) {
            contactItemList = new ArrayList<>();
        }

        List<ContactItem> filtered = contactItemList.stream()
                .filter(item -> item != null && (item.isGroupTitle() || (item.getName() != null && !item.getName().trim().isEmpty())))
                .collect(Collectors.toList());
        Platform.runLater(() -> {
            personalItems.setAll(normalizePersonalItems(filtered));
            refreshSuperInterestStrip();
            hideLoading();
        });
    }

    /**
     * Passes the current map and expanded state to the helper and keeps the map it returns. The
     * visible list is rebuilt separately, by updateTeamListViewItems.
     */
    public void teamDataLoad() {
        teamDataMap = com.zentaria.f914.util.ContactsUtils.OrgContact(BelieveManager.getSessionManager().getUsername(), teamDataMap, teamGroupExpandedState);
    }

    /**
     * 清空已选项
     */
    private void clearCellSelection() {
        selectedListItem = null;
        if (personalListView != null) {
            personalListView.getSelectionModel().clearSelection();
        }
        if (teamListView != null) {
            teamListView.getSelectionModel().clearSelection();
        }
        if (groupListView != null) {
            groupListView.getSelectionModel().clearSelection();
        }
    }

    /**
     * 供底部导航切换前调用：避免返回联系人页时 selectedListItem 触发 selectedItemProperty 监听重新打开右侧面板。
     */
    public void resetSelectionForNavigation() {
        clearCellSelection();
    }

    /**
     * 更新右侧面板
     */
    private void updateRightPane(ContactItem item) {
        if (rightPane == null) {
            return;
        }

        if (item != null && !com.zentaria.f914.util.ContactsUtils.isContactActivated(item)) {
            com.zentaria.f914.util.ContactsUtils.showUnactivatedUserToast();
            return;
        }

        pendingRightPaneItem = item;

        if (contactController != null && contactRightRoot != null) {
            // Another view, such as a chat or the life channel, may have replaced the pane's
            // children, so the detail root is put back.
            if (rightPane.getChildren().size() != 1 || rightPane.getChildren().get(0) != contactRightRoot) {
                rightPane.getChildren().setAll(contactRightRoot);
            }
            contactController.setRightPane(rightPane);
            contactController.updateData(item);
            return;
        }

        if (contactRightLoading) {
            return;
        }

        contactRightLoading = true;
        showRightPaneLoading();
        Runnable loadRightPane = () -> {
            // Read when the load runs, not when it is scheduled, so the latest selection is shown.
            ContactItem targetItem = pendingRightPaneItem;
            try {
                if (targetItem == null) {
                    return;
                }

                LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/contacts/contanctRight.fxml"));
                Parent loadedRightRoot = loader.load();
                ContanctRightController loadedController = loader.getController();
                contactRightRoot = loadedRightRoot;
                contactController = loadedController;
                BelieveManager.getSessionManager().setContanctRightRoot(loadedRightRoot);

                rightPane.getChildren().setAll(loadedRightRoot);

                loadedController.setRightPane(rightPane);
                loadedController.updateData(targetItem);
            } catch (Exception e) {
                logger.error("Unable to load the right panel", e);
                // On failure the pane shows an error label and the controller stays null, so the
                // next selection tries loading again.
                rightPane.getChildren().setAll(new Label("Unable to load the right panel"));
            } finally {
                // Reset in finally so a failed load does not block later attempts.
                contactRightLoading = false;
            }
        };

        if (Platform.isFxApplicationThread()) {
            loadRightPane.run();
        } else {
            Platform.runLater(loadRightPane);
        }
    }

    private void showRightPaneLoading() {
        if (rightPane == null) {
            return;
        }
        // Created once with an added "Loading..." label, then reused; it replaces whatever the
        // pane shows.
        if (rightPaneLoadingPane == null) {
            rightPaneLoadingPane = ProgressUtil.createLoadingIndicator();
            // 补文本提示
            Label loadingLabel = new Label("Loading...");
            loadingLabel.setStyle("-fx-text-fill: #6b7280; -fx-font-size: 13px;");
            rightPaneLoadingPane.getChildren().add(loadingLabel);
        }
        rightPane.getChildren().setAll(rightPaneLoadingPane);
    }

    /**
     * Each group gives a header row, followed by its members only when expanded. Example: A with
     * three members expanded and B with two collapsed gives five rows: A, three members, B. The
     * whole list is swapped with one setAll, and the time taken is logged.
     */
    public void updateTeamListViewItems() {
        long startNanos = System.nanoTime();
        List<ContactItem> visibleItems = new ArrayList<>();
        for (Map.Entry<String, List<ContactItem>> entry : teamDataMap.entrySet()) {
            String groupName = entry.getKey();
            visibleItems.add(new ContactItem(groupName, true));
            if (teamGroupExpandedState.getOrDefault(groupName, false) && entry.getValue() != null) {
                visibleItems.addAll(entry.getValue());
            }
        }
        teamItems.setAll(visibleItems);
        logger.debug("[Contacts] rebuilt organization list groups={} visibleItems={} elapsedMs={}",
                teamDataMap.size(),
                visibleItems.size(),
                (System.nanoTime() - startNanos) / 1_000_000.0);
    }

    /**
     * Several requests before the next pulse result in one rebuild. The flag is cleared before
     * rebuilding, so a request made during the rebuild queues another.
     */
    private void scheduleTeamListRefresh() {
        if (teamListRefreshQueued) {
            return;
        }
        teamListRefreshQueued = true;
        Platform.runLater(() -> {
            teamListRefreshQueued = false;
            updateTeamListViewItems();
        });
    }

    public void updateTeamListViewItemsIfVisible() {
        if (teamListView != null && teamListView.isVisible()) {
            updateTeamListViewItems();
        }
    }

    /**
     * 创建群组
     */
    private void openCreateGroupDialog() {
        try {
            GroupMemberManager.members.clear();
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/messages/ChatRoomGroupAddMember.fxml"));
            Parent root = loader.load();
            ChatRoomGroupAddMemberController controller = loader.getController();
            controller.setRightPane(rightPane);
            controller.loadData("");
            Stage owner = (Stage) searchField.getScene().getWindow();
            Stage stage = new Stage();
            stage.setScene(new Scene(root));
            stage.initStyle(StageStyle.UNDECORATED);
            stage.initOwner(owner);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setOnShown(event -> {
                double dialogWidth = 400.0;
                stage.setWidth(dialogWidth);
                stage.setHeight(owner.getHeight());
                stage.setX(owner.getX() + owner.getWidth() - dialogWidth);
                stage.setY(owner.getY());
            });
            stage.showAndWait();
        } catch (Exception e) {
            LogSanitizer.logException(e);
        }
    }

    public void refreshContact() {
        refreshContact(ContactRefreshMode.STANDARD);
    }

    public void refreshContactFromCurrentRoster() {
        refreshContact(ContactRefreshMode.CURRENT_ROSTER);
    }

    private void refreshContactAfterRosterChange() {
        refreshContact(ContactRefreshMode.AFTER_ROSTER_CHANGE);
    }

    /**
     * STANDARD reloads the roster, AFTER_ROSTER_CHANGE uses reloadNow, and CURRENT_ROSTER keeps
     * the in-memory entries. Saved accepted friends are merged, the roster is converted and
     * filtered, and the pending-request count is read. On the FX thread a new personal list
     * replaces the old one; the strip and badge follow. Errors are logged and the shown list is
     * kept.
     */
    private void refreshContact(ContactRefreshMode refreshMode) {
        Thread t = new Thread(() -> {
            try {
                RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
                if (shouldReloadRoster(refreshMode)) {
                    if (refreshMode == ContactRefreshMode.AFTER_ROSTER_CHANGE) {
                        rosterBelieve.reloadNow();
                    } else {
                        rosterBelieve.reload();
                    }
                }
                reconcileAcceptedFriends(rosterBelieve);
                List<ContactItem> contactItemList = com.zentaria.f914.util.ContactsUtils.rosterBelieveToContactNoCache(rosterBelieve, BelieveManager.getSessionManager().getUsername());
                List<ContactItem> filteredList = contactItemList.stream()
                        .filter(item -> item.isGroupTitle() || (item.getName() != null && !item.getName().trim().isEmpty()))
                        .collect(Collectors.toList());
                // A failed count query leaves the count at 0, which hides the badge.
                int pendingFriendCount = 0;
                try {
                    pendingFriendCount = OpRosterDAO.findCountByAdd();
                } catch (SQLException e) {
                    logger.warn("refreshContact findCountByAdd failed", e);
                }
                int finalPendingFriendCount = pendingFriendCount;
                Platform.runLater(() -> {
                    // A fresh list instance is built and bound here; anything still holding the
                    // previous list will no longer see updates.
                    personalItems = FXCollections.observableList(normalizePersonalItems(filteredList));
                    personalListView.setItems(personalItems);
                    personalListView.refresh();
                    refreshSuperInterestStrip();
                    updateNewFriendUnreadDot(finalPendingFriendCount);
                });
            } catch (Exception ex) {
                LogSanitizer.logException(ex);
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /**
     * Only CURRENT_ROSTER skips the reload; every other mode reloads before converting.
     */
    static boolean shouldReloadRoster(ContactRefreshMode refreshMode) {
        return refreshMode != ContactRefreshMode.CURRENT_ROSTER;
    }

    /**
     * Adds an accepted friend to the in-memory roster and runs the refresh callback.
     *
     * @return true when the roster was updated and refreshed
     */
    static boolean applyAcceptedFriendToCurrentRoster(boolean accepted,
                                                      String targetJid,
                                                      String displayName,
                                                      Map<BareJid, CivetRosterItem> entries,
                                                      Runnable refresh) {
        // Any rejected input returns false before the roster is touched. The refresh runs after
        // every successful upsert, whether the entry was new or already there, and an exception
        // from upsert or refresh also gives false.
        if (!accepted || StringUtils.isBlank(targetJid) || entries == null || refresh == null) {
            return false;
        }
        try {
            upsertAcceptedFriendToCurrentRoster(targetJid, displayName, entries);
            refresh.run();
            return true;
        } catch (Exception ex) {
            logger.warn("[FRIEND_ACCEPT] local roster update skipped target={}", targetJid, ex);
            return false;
        }
    }

    /**
     * Re-applies accepted-friend relationships already persisted locally to the in-memory roster.
     *
     * @return number of friends restored into the in-memory roster
     */
    static int mergeAcceptedFriendsIntoCurrentRoster(List<OpRoster> acceptedFriends,
                                                     Map<BareJid, CivetRosterItem> entries) {
        if (acceptedFriends == null || entries == null) {
            return 0;
        }
        // Counts only entries that were missing before; updating an existing entry does not count.
        // Each bad row is logged and skipped without stopping the rest.
        int merged = 0;
        for (OpRoster acceptedFriend : acceptedFriends) {
            if (acceptedFriend == null || StringUtils.isBlank(acceptedFriend.getTargetJid())) {
                continue;
            }
            try {
                if (upsertAcceptedFriendToCurrentRoster(acceptedFriend.getTargetJid(),
                        acceptedFriend.getTargetName(), entries)) {
                    merged++;
                }
            } catch (Exception ex) {
                logger.warn("[FRIEND_ACCEPT] cached roster merge skipped target={}",
                        acceptedFriend.getTargetJid(), ex);
            }
        }
        return merged;
    }

    /**
     * Creates or updates the entry with subscription "both". The display name is filled only when
     * blank, from displayName or else the JID, and the roster nickname defaults to it. Example: an
     * existing entry named "Ann" keeps "Ann". Returns whether the key was missing; a malformed JID
     * throws from bareFrom.
     */
    private static boolean upsertAcceptedFriendToCurrentRoster(String targetJid,
                                                               String displayName,
                                                               Map<BareJid, CivetRosterItem> entries) throws Exception {
        BareJid bareJid = JidCreate.bareFrom(targetJid);
        boolean missing = !entries.containsKey(bareJid);
        entries.compute(bareJid, (jid, existing) -> {
            CivetRosterItem rosterItem = existing == null ? new CivetRosterItem() : existing;
            rosterItem.setJid(jid.toString());
            rosterItem.setSubscription("both");
            if (StringUtils.isBlank(rosterItem.getFn())) {
                rosterItem.setFn(StringUtils.defaultIfBlank(displayName, jid.toString()));
            }
            if (StringUtils.isBlank(rosterItem.getRosternick())) {
                rosterItem.setRosternick(rosterItem.getFn());
            }
            return rosterItem;
        });
        return missing;
    }

    /**
     * A database failure is only logged, so the roster stays as loaded.
     */
    private static void reconcileAcceptedFriends(RosterBelieve rosterBelieve) {
        try {
            int merged = mergeAcceptedFriendsIntoCurrentRoster(OpRosterDAO.findAcceptedFriends(), rosterBelieve.getEntrys());
            if (merged > 0) {
                logger.info("[FRIEND_ACCEPT] restored cached friends into roster count={}", merged);
            }
        } catch (SQLException ex) {
            logger.warn("[FRIEND_ACCEPT] cached roster reconciliation failed", ex);
        }
    }

    /**
     * 刷新联系人列表里的群聊展示信息，不触发外部全量刷新。
     */
    public void refreshSavedGroupContacts() {
        refreshGroupContactsAsync();
    }

    /**
     * 更新联系人列表和右侧概览。
     */
    public void updateContactItem(ContactItem refreshed) {
        if (refreshed == null || refreshed.getStrJid() == null) {
            return;
        }
        groupListRefreshCoalescer.requestFollowUpIfRunning();
        Platform.runLater(() -> {
            boolean groupUpdated = false;
            for (ContactItem item : groupItems) {
                if (item.isGroupTitle() || !refreshed.getStrJid().equals(item.getStrJid())) {
                    continue;
                }
                mergeContactItem(item, refreshed);
                groupUpdated = true;
                if (item.equals(selectedListItem) && contactController != null) {
                    contactController.updateData(item);
                }
                break;
            }
            if (groupUpdated && groupListView != null) {
                groupListView.refresh();
            }

            for (int i = 0; i < personalItems.size(); i++) {
                ContactItem item = personalItems.get(i);
                if (!item.isGroupTitle() && refreshed.getStrJid() != null && refreshed.getStrJid().equals(item.getStrJid())) {
                    mergeContactItem(item, refreshed);
                    personalListView.refresh();
                    refreshSuperInterestStrip();
                    if (item.equals(selectedListItem)) {
                        teamListView.refresh();
                    }
                    break;
                }
            }
        });
    }

    /**
     * The remark is worked out before any field is copied, because resolveRefreshedRemark reads
     * the target's current nickname, name and remark, which the copy then overwrites. Most other
     * fields are copied from source as they are.
     */
    private static void mergeContactItem(ContactItem target, ContactItem source) {
        if (target == null || source == null) {
            return;
        }
        String refreshedRemark = resolveRefreshedRemark(target, source);
        SuperInterestSupport.inheritThenApply(source, target);
        target.setJid(source.getJid());
        target.setStrJid(source.getStrJid());
        target.setUserNO(source.getUserNO());
        target.setName(source.getName());
        target.setNickname(source.getNickname());
        target.setAvatarPath(source.getAvatarPath());
        target.setGroupTitle(source.isGroupTitle());
        target.setGroupName(source.getGroupName());
        target.setSelected(source.isSelected());
        target.setInGroup(source.isInGroup());
        target.setGroupChatContact(source.isGroupChatContact());
        // Adding as friend stays allowed only if both the current and the refreshed item allow it.
        target.setCanAddFriend(target.isCanAddFriend() && source.isCanAddFriend());
        target.setSuperInterest(source.isSuperInterest());
        target.setSuperInterestRankId(source.getSuperInterestRankId());
        target.setOwner(source.isOwner());
        target.setGender(source.getGender());
        target.setLocation(source.getLocation());
        target.setCompany(source.getCompany());
        target.setPosition(source.getPosition());
        target.setBg(source.getBg());
        target.setBu(source.getBu());
        target.setEmail(source.getEmail());
        target.setBusinessEmail(source.getBusinessEmail());
        target.setRemark(refreshedRemark);
        target.setUnreadCount(source.getUnreadCount());
        target.setSip_ip(source.getSip_ip());
        target.setSip_num(source.getSip_num());
        target.setSip_port(source.getSip_port());
        target.setSip_pwd(source.getSip_pwd());
        target.setCLASS(source.getCLASS());
        target.setHireDate(source.getHireDate());
        target.setCostcode(source.getCostcode());
        target.setSubOrg(source.getSubOrg());
        target.setMobile(source.getMobile());
        target.setInternetmail(source.getInternetmail());
        target.setSupernotesemail(source.getSupernotesemail());
        target.setJob_status(source.getJob_status());
        target.setVipUser(source.getVipUser());
        target.setCounty(source.getCounty());
        target.setLastUpdateTime(source.getLastUpdateTime());
    }

    /**
     * Bare JIDs are compared with any resource after "/" removed, ignoring case. Blank or
     * different JIDs take the fresh remark. For the same contact the current remark is kept when
     * it is judged custom and the fresh one is not. Example: if hasCustomRemark is true for
     * current and false for fresh, current "Boss" wins over a fresh "".
     */
    static String resolveRefreshedRemark(ContactItem current, ContactItem fresh) {
        if (current == null) {
            return fresh == null ? null : fresh.getRemark();
        }
        if (fresh == null) {
            return current.getRemark();
        }
        String currentJid = StringUtils.substringBefore(StringUtils.trimToEmpty(current.getStrJid()), "/");
        String freshJid = StringUtils.substringBefore(StringUtils.trimToEmpty(fresh.getStrJid()), "/");
        if (StringUtils.isBlank(currentJid) || !StringUtils.equalsIgnoreCase(currentJid, freshJid)) {
            return fresh.getRemark();
        }
        // Keep the current custom remark unless the refreshed item brings its own custom remark.
        String currentRemark = StringUtils.trimToEmpty(current.getRemark());
        // Also counts as worth keeping: a non-blank current remark equal to the nickname,
        // different from the name, and judged custom against the fresh item.
        boolean rosterSkeletonRemark = StringUtils.isNotBlank(currentRemark)
                && StringUtils.equalsIgnoreCase(currentRemark, StringUtils.trimToEmpty(current.getNickname()))
                && !StringUtils.equalsIgnoreCase(currentRemark, StringUtils.trimToEmpty(current.getName()))
                && com.zentaria.f914.util.ContactsUtils.isCustomRemark(currentRemark, fresh);
        boolean preserveCurrentRemark = com.zentaria.f914.util.ContactsUtils.hasCustomRemark(current)
                || rosterSkeletonRemark;
        return preserveCurrentRemark && !com.zentaria.f914.util.ContactsUtils.hasCustomRemark(fresh)
                ? current.getRemark()
                : fresh.getRemark();
    }

    /**
     * The flag is cleared in finally on the FX thread, so even a failed badge update lets the next
     * refresh run. A failed query counts as zero and hides the badge.
     */
    public void refreshCount() {
        // Prevent stacking up
        if (refreshCountRunning) {
            return;
        }
        refreshCountRunning = true;
        Thread t = new Thread(() -> {
            int pendingFriendCount = 0;
            try {
                pendingFriendCount = OpRosterDAO.findCountByAdd();
            } catch (SQLException e) {
                logger.warn("refreshCount findCountByAdd failed", e);
            }
            int finalPendingFriendCount = pendingFriendCount;
            Platform.runLater(() -> {
                try {
                    updateNewFriendUnreadDot(finalPendingFriendCount);
                } finally {
                    refreshCountRunning = false;
                }
            });
        }, "contacts-refresh-count");
        t.setDaemon(true);
        t.start();
    }

    /**
     * Calls from other threads are posted to the FX thread. The badge is shown only for a positive
     * count, and its properties are set only when they differ from the wanted state.
     */
    void updateNewFriendUnreadDot(int pendingFriendCount) {
        if (!Platform.isFxApplicationThread()) {
            Platform.runLater(() -> updateNewFriendUnreadDot(pendingFriendCount));
            return;
        }
        // Guard against null staCount (defensive programming)
        if (staCount == null) {
            logger.debug("updateNewFriendUnreadDot: staCount is null, skipping UI update");
            return;
        }
        boolean shouldShow = pendingFriendCount > 0;
        if (staCount.isVisible() != shouldShow || staCount.isManaged() != shouldShow) {
            staCount.setVisible(shouldShow);
            staCount.setManaged(shouldShow);
        }
    }

    /**
     * STANDARD reloads, AFTER_ROSTER_CHANGE reloads immediately, and CURRENT_ROSTER uses the
     * in-memory roster.
     */
    enum ContactRefreshMode {
        STANDARD,
        AFTER_ROSTER_CHANGE,
        CURRENT_ROSTER
    }


    /*****************自定义ListCell Start*****************/
    // 自定义搜索ListCell
    private class SearchResultCell extends ListCell<UserInfo> {
        private final BorderPane content = new BorderPane();
        private final HBox leftPane = new HBox(10);
        private final StackPane avatarPane = new StackPane();
        private final ImageView avatarView = new ImageView();
        private final VBox nameContainer = new VBox(2); // 新增垂直容器
        private final Label userNameLabel = new Label();
        private final Label deptNameLabel = new Label();
        private final HBox buttonContainer = new HBox(5);

        public SearchResultCell() {
            // Style Settings
            this.setPadding(Insets.EMPTY);

            // Set avatar
            com.zentaria.f914.util.ContactsUtils.setImgView(avatarView);

            avatarPane.getChildren().add(avatarView);

            // Set name
            userNameLabel.getStyleClass().add("search-user-name");
            deptNameLabel.getStyleClass().add("search-dept-name");
            userNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);
            deptNameLabel.setTextOverrun(OverrunStyle.ELLIPSIS);

            nameContainer.getChildren().addAll(userNameLabel, deptNameLabel);

            // 左侧面板布局（避免头像挤压左侧名字列，给左侧文本保留显示宽度）
            leftPane.setAlignment(Pos.CENTER_LEFT);
            leftPane.getChildren().addAll(avatarPane, nameContainer);
            javafx.scene.layout.HBox.setHgrow(nameContainer, Priority.ALWAYS);
            content.setLeft(leftPane);

            // A single primary click opens the user in the right pane, but only for activated
            // users. Adding a friend is allowed when the server allows it or the user is already a
            // friend (flag 1).
            leftPane.setOnMouseClicked(event -> {
                if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 1) {
                    UserInfo uItem = getItem();
                    boolean activated = isSearchUserActivated(uItem);
                    logSearchActivationDecision("left_pane_click", uItem, activated);
                    if (!activated) {
                        UIManager.toast(getUnactivatedUserToastMessage());
                        event.consume();
                        return;
                    }
                    ContactItem contactItem = com.zentaria.f914.util.ContactsUtils.completionContactItem(uItem.getUserNo() + uItem.getDomain(), uItem.getUserNo());
                    if (contactItem != null) {
                        contactItem.setCanAddFriend(uItem.isCanAddFriend() || uItem.getBtnflag() == 1);
                    }
                    updateRightPane(contactItem);
                }
            });

            // 右侧按钮区域（水平）
            buttonContainer.setAlignment(Pos.CENTER_RIGHT);
            // Keeps the action buttons at their preferred width so a long name cannot squeeze
            // them.
            buttonContainer.setMinWidth(Region.USE_PREF_SIZE);
            content.setRight(buttonContainer);
            content.setPadding(new Insets(8, 12, 8, 12));

        }

        @Override
        protected void updateItem(UserInfo item, boolean empty) {
            super.updateItem(item, empty);

            if (empty || item == null) {
                setOnMouseClicked(null);
                setGraphic(null);
            } else {
                boolean isActivated = isSearchUserActivated(item);
                logNewFriendPopupCellState("cell_render", item, isActivated);
                // The name column width is read on each render, because the same cells serve both
                // new-friend mode and search mode.
                double nameMaxWidth = resolveSearchPopupNameMaxWidth();
                nameContainer.setPrefWidth(nameMaxWidth);
                nameContainer.setMaxWidth(nameMaxWidth);
                userNameLabel.setMaxWidth(nameMaxWidth);
                deptNameLabel.setMaxWidth(nameMaxWidth);
                // 头像设置
                if (isActivated) {
                    avatarView.setImage(BelieveManager.getSessionManager().getDefaultAvatarImage());
                    // Set avatar asynchronously
                    com.zentaria.f914.util.AsyncResultApplier.apply(
                            BelieveManager.getSessionManager().getCacheImageIconAsync(
                                    item.getUserNo().toLowerCase() + item.getDomain(),
                                    com.zentaria.f914.util.ContactsUtils.getComAvatarPath(item.getHead())
                            ),
                            () -> getItem() == item,
                            avatarView::setImage,
                            Platform::runLater
                    );
                } else {
                    avatarView.setImage(com.zentaria.f914.util.ContactsUtils.getUnactivatedAvatarImage());
                }
                avatarView.setVisible(true);
                avatarView.setManaged(true);

                // 设置名称
                String userName = item.getUserName();
                String userNo = item.getUserNo();
                // Adds "(userNo)" unless the name already contains it, ignoring case. Example:
                // "Ann" with "A01" gives "Ann(A01)", while "Ann(a01)" is left as it is.
                if (StringUtils.isNotBlank(userNo) && userName != null && !userName.toLowerCase().contains("(" + userNo.toLowerCase() + ")")) {
                    userNameLabel.setText(userName + "(" + userNo + ")");
                } else {
                    userNameLabel.setText(userName);
                }

                // 设置部门
                if (item.getUserOrg() != null && item.getUserOrg().length() < 20) {
                    deptNameLabel.setText(item.getUserOrg());
                } else if (item.getUserOrg() != null && item.getUserOrg().length() >= 20){
                    deptNameLabel.setText(item.getUserOrg().substring(0, 16) + "..."); // 截取部分文本并添加省略号
                } else {
                    deptNameLabel.setText("");
                }

                // 动态创建按钮
                buttonContainer.getChildren().clear();
                // Flag 0 adds an add-friend button, 2 adds refuse and accept buttons, and 3 shows
                // a status text. Every other flag, including friends (1), gets only the message
                // button below.
                switch (item.getBtnflag()) {
                    case 0: // 未添加好友
                        Button addButton = new Button(BelieveManager.getI18nUtil().get("contact.addFriend"));
                        addButton.getStyleClass().add("add-button");
                        addButton.setOnAction(event -> {
                            logSearchActivationDecision("add_friend_click", item, isActivated);
                            if (!isActivated) {
                                UIManager.toast(getUnactivatedUserToastMessage());
                                event.consume();
                                return;
                            }
                            // Before sending the request, the target must pass
                            // ContactInteractionPolicy for this entry point; a refusal shows the
                            // blocked prompt and the popup stays open.
                            String targetJid = buildSearchResultTargetJid(item);
                            boolean allowed = com.zentaria.f914.util.ContactInteractionPolicy.canInteract(
                                    targetJid,
                                    item != null && item.isCanAddFriend(),
                                    "contacts_search_add_friend");
                            if (!allowed) {
                                showSearchActionBlockedPrompt();
                                return;
                            }
                            com.zentaria.f914.util.ContactsUtils.handleAdd(item, "");
                            logger.info("已添加：" + item.getUserName());
                            searchResultPopup.hide();
                        });
                        buttonContainer.getChildren().add(addButton);
                        break;

                    case 2: // 好友请求
                        Button rejectButton = new Button(BelieveManager.getI18nUtil().get("contact.refuseButton"));
                        Button acceptButton = new Button(BelieveManager.getI18nUtil().get("contact.acceptButton"));
                        rejectButton.getStyleClass().add("reject-button");
                        acceptButton.getStyleClass().add("accept-button");
                        rejectButton.setOnAction(event -> {
                            logSearchActivationDecision("reject_click", item, isActivated);
                            if (!isActivated) {
                                UIManager.toast(getUnactivatedUserToastMessage());
                                event.consume();
                                return;
                            }
                            // Builds the local refusal record, then on a daemon thread tells the
                            // server, saves the record and waits one second. The contact refresh
                            // is then posted whether or not those steps threw, since exceptions
                            // are only logged.
                            String targetJid = item.getUserNo() + item.getDomain();
                            com.zentaria.f914.models.OpRoster opRosterUp = new com.zentaria.f914.models.OpRoster(targetJid, item.getUserName(), BelieveManager.getSessionManager().getStrUserBareJid(), targetJid, "unsubscribe", new Timestamp(System.currentTimeMillis()), "refuse", "refuse", "NORMAL", 1);
                            Thread t = new Thread(() -> {
                                try {
                                    BelieveAPI.operateAccount("refuse", targetJid);
                                    OpRosterDAO.upsert(opRosterUp);
                                    Thread.sleep(1_000L);
                                } catch (Exception ex) {
                                    LogSanitizer.logException(ex);
                                }
                                Platform.runLater(() -> {
                                    refreshContact();
                                });
                            });
                            t.setDaemon(true);
                            t.start();
                            logger.info("已拒絕：" + item.getUserName());
                            searchResultPopup.hide();
                        });
                        acceptButton.setOnAction(event -> {
                            logSearchActivationDecision("accept_click", item, isActivated);
                            if (!isActivated) {
                                UIManager.toast(getUnactivatedUserToastMessage());
                                event.consume();
                                return;
                            }
                            String targetJid = item.getUserNo() + item.getDomain();
                            com.zentaria.f914.models.OpRoster opRosterUp = new com.zentaria.f914.models.OpRoster(
                                    targetJid,
                                    item.getUserName(),
                                    BelieveManager.getSessionManager().getStrUserBareJid(),
                                    targetJid,
                                    "subscribed",
                                    new Timestamp(System.currentTimeMillis()),
                                    "Accepted",
                                    "both",
                                    "NORMAL",
                                    1);
                            Thread t = new Thread(() -> {
                                // Only persist and update the local roster after the server accepted the request.
                                boolean accepted = BelieveAPI.operateAccountAndReturnSuccess("add", targetJid);
                                if (!accepted) {
                                    logger.warn("[FRIEND_ACCEPT] failed target={}", targetJid);
                                    return;
                                }
                                try {
                                    OpRosterDAO.upsert(opRosterUp);
                                } catch (Exception ex) {
                                    LogSanitizer.logException(ex);
                                }
                                // The new friend goes into the in-memory roster, and the refresh
                                // uses CURRENT_ROSTER, so the list is built from that roster
                                // without reloading it.
                                boolean rosterUpdated = applyAcceptedFriendToCurrentRoster(
                                        true,
                                        targetJid,
                                        item.getUserName(),
                                        RosterBelieve.getInstanceFor(BelieveManager.getConnection()).getEntrys(),
                                        ContactsController.this::refreshContactFromCurrentRoster);
                                logger.info("[FRIEND_ACCEPT] success target={} rosterUpdated={}", targetJid, rosterUpdated);
                            }, "friend-accept");
                            t.setDaemon(true);
                            t.start();
                            searchResultPopup.hide();
                        });
                        buttonContainer.getChildren().addAll(rejectButton, acceptButton);
                        break;

                    case 3: // 等待对方验证
                        // The description text comes with the search result and is shown as it is.
                        Label statusLabel = new Label(item.getBtnfDesc());
                        statusLabel.getStyleClass().add("status-label");
                        buttonContainer.getChildren().add(statusLabel);
                        break;
                }

                // 最后添加发送消息按钮
                Button msgButton = new Button(BelieveManager.getI18nUtil().get("contact.sendMsg"));
                msgButton.getStyleClass().add("message-button");
                msgButton.setOnAction(event -> {
                    logSearchActivationDecision("send_msg_click", item, isActivated);
                    if (!isActivated) {
                        UIManager.toast(getUnactivatedUserToastMessage());
                        event.consume();
                        return;
                    }
                    // The same policy check as adding a friend applies. The target JID is
                    // lowercased before the chat room opens.
                    String targetJid = buildSearchResultTargetJid(item);
                    boolean allowed = com.zentaria.f914.util.ContactInteractionPolicy.canInteract(
                            targetJid,
                            item != null && item.isCanAddFriend(),
                            "contacts_search_send_msg");
                    if (!allowed) {
                        showSearchActionBlockedPrompt();
                        return;
                    }
                    String jid = targetJid;
                    jid = jid.toLowerCase();
                    ChatBelieve.openChatRoom(jid, item.getUserName(), false, rightPane);
                    logger.info("發訊息給：" + item.getUserName());
                    searchResultPopup.hide();
                });
                buttonContainer.getChildren().add(msgButton);

                // 保留单击事件
                content.setMouseTransparent(false);
                // Unactivated rows answer a primary click anywhere with the unactivated toast.
                // Activated rows clear both handlers, because a reused cell may still carry them.
                content.setStyle(isActivated ? "" : "-fx-cursor: hand;");
                if (!isActivated) {
                    this.setOnMouseClicked(event -> {
                        if (event.getButton() == MouseButton.PRIMARY) {
                            UIManager.toast(getUnactivatedUserToastMessage());
                            event.consume();
                        }
                    });
                    content.setOnMouseClicked(event -> {
                        if (event.getButton() == MouseButton.PRIMARY) {
                            UIManager.toast(getUnactivatedUserToastMessage());
                            event.consume();
                        }
                    });
                } else {
                    this.setOnMouseClicked(null);
                    content.setOnMouseClicked(null);
                }

                setGraphic(content);
            }
        }
    }

    // 自定义个人联系人ListCell
    private class ListItemCell extends ListCell<ContactItem> {
        private final HBox content = new HBox(15);
        private final ImageView imageView = new ImageView();
        private final Text titleText = new Text();
        private final TextFlow titleFlow = new TextFlow();
        private final javafx.scene.shape.Rectangle titleClip = new javafx.scene.shape.Rectangle();
        private final Label superFocusStar = createSuperFocusStar();
        private final Label groupHeaderLabel = new Label(); // 分组标题
        public ListItemCell() { // 构造函数
            setPadding(Insets.EMPTY);
            // 初始化数据内容（仅初始化一次）
            content.setPrefHeight(47);

            // 头像
            content.setAlignment(Pos.CENTER_LEFT);
            com.zentaria.f914.util.ContactsUtils.setImgView(imageView);

            // 名字
            titleText.getStyleClass().add("list-cell-title");
            titleText.getStyleClass().add("contact-list-title");
            applyLockedTextFont(titleText, 16, FontWeight.BOLD);
            titleFlow.getChildren().add(titleText);
            titleFlow.setMinHeight(24);
            titleFlow.setPrefHeight(24);
            titleFlow.setMaxHeight(24);
            titleFlow.setMinWidth(0);
            titleFlow.setMaxWidth(Double.MAX_VALUE);
            javafx.scene.layout.HBox.setHgrow(titleFlow, javafx.scene.layout.Priority.ALWAYS);
            titleClip.setHeight(24);
            // Bound so the clip follows the width HBox gives the name column.
            titleClip.widthProperty().bind(titleFlow.widthProperty());
            titleFlow.setClip(titleClip);
            content.getChildren().addAll(imageView, titleFlow, superFocusStar);

            // 初始化组页眉标签
            groupHeaderLabel.getStyleClass().add("group-header-label");
            applyLockedFont(groupHeaderLabel, 14, FontWeight.BOLD);
            groupHeaderLabel.setPadding(new Insets(2, 0, 2, 15));

            // 点击事件：选中或刷新联系人
            setOnMouseClicked(event -> {
                ContactItem item = getItem();
                if (item != null && !isEmpty() && !item.isGroupTitle()) {
                    com.zentaria.f914.contacts.ContactsController.this.selectOrRefreshContact(
                            getListView(), item, getIndex());
                }
            });
        }

        @Override
        protected void updateItem(ContactItem item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);

            // Removing the avatar key from the view stops a load still running for an earlier item
            // from setting its image on this reused cell.
            if (empty || item == null) {
                setGraphic(null);
                setContextMenu(null);
                imageView.getProperties().remove(CONTACT_AVATAR_REQUEST_KEY);
                getStyleClass().remove("list-cell-selected");
            } else if (item.isGroupTitle()) {
                // 组标题：重用组页眉标签
                groupHeaderLabel.setText(item.getName());
                applyLockedFont(groupHeaderLabel, 14, FontWeight.BOLD);
                setGraphic(groupHeaderLabel);
                setContextMenu(null); // 组标题没有右键菜单
                imageView.getProperties().remove(CONTACT_AVATAR_REQUEST_KEY);

                // 设置透明，无选中底色（仅组标题）
                setMouseTransparent(true);
                setFocusTraversable(false);
                setDisable(false);
                getStyleClass().remove("list-cell-selected");
            } else {
                // 普通项：重用数据内容
                bindContactAvatar(item, imageView);
                // 名字
                titleText.setText(resolveContactDisplayName(item));
                updateSuperFocusStar(superFocusStar, item);
                com.zentaria.f914.contacts.ContactsController.this.installSuperFocusContextMenu(this, item);
                setGraphic(content); // 直接设置，无布局计算

                // 启用正常交互
                setMouseTransparent(false);
                setDisable(false);

                // 选中样式
                getStyleClass().remove("list-cell-selected"); // Remove old styles
            }
        }
    }

    // 自定义组织联系人ListCell
    private class TeamListItemCell extends ListCell<ContactItem> {
        private final HBox dataContent = new HBox(15);
        private final ImageView imageView = new ImageView();
        private final Text titleText = new Text();
        private final TextFlow titleFlow = new TextFlow();
        private final javafx.scene.shape.Rectangle titleClip = new javafx.scene.shape.Rectangle();
        private final Label superFocusStar = createSuperFocusStar();
        private final HBox groupHeaderContent = new HBox(2); // 间距缩小一点，让箭头与部门名更近
        private final javafx.scene.shape.SVGPath chevron = new javafx.scene.shape.SVGPath();
        private final Label groupHeaderLabel = new Label(); // 分组标题

        public TeamListItemCell() { // 构造函数
            setPadding(Insets.EMPTY);
            // 初始化数据内容（仅初始化一次）
            dataContent.setPrefHeight(47);
            dataContent.setAlignment(Pos.CENTER_LEFT);
            dataContent.setPadding(new Insets(0, 0, 0, 1)); // 左边距1

            // 头像
            com.zentaria.f914.util.ContactsUtils.setImgView(imageView);

            // 名字
            titleText.getStyleClass().add("list-cell-title");
            titleText.getStyleClass().add("contact-list-title");
            applyLockedTextFont(titleText, 16, FontWeight.BOLD);
            titleFlow.getChildren().add(titleText);
            titleFlow.setMinHeight(24);
            titleFlow.setPrefHeight(24);
            titleFlow.setMaxHeight(24);
            titleFlow.setMinWidth(0);
            titleFlow.setMaxWidth(Double.MAX_VALUE);
            javafx.scene.layout.HBox.setHgrow(titleFlow, javafx.scene.layout.Priority.ALWAYS);
            titleClip.setHeight(24);
            titleClip.widthProperty().bind(titleFlow.widthProperty());
            titleFlow.setClip(titleClip);
            dataContent.getChildren().addAll(imageView, titleFlow, superFocusStar);

            // 初始化组页眉内容
            chevron.getStyleClass().add("group-chevron");
            groupHeaderLabel.getStyleClass().add("group-header-label");
            applyLockedFont(groupHeaderLabel, 14, FontWeight.BOLD);
            groupHeaderContent.setAlignment(Pos.CENTER_LEFT);
            // 将左行距缩小一点点，让箭头更靠近文字
            groupHeaderContent.setPadding(new Insets(2, 0, 2, 5));
            groupHeaderContent.getChildren().addAll(chevron, groupHeaderLabel);

            // 点击事件：组标题切换折叠，联系人选中或刷新
            setOnMouseClicked(event -> {
                if (getItem() != null && !isEmpty()) {
                    if (getItem().isGroupTitle()) {
                        // 切换折叠状态
                        String groupName = getItem().getName();
                        // Groups start collapsed, so the first click on a header expands it.
                        boolean isExpanded = teamGroupExpandedState.getOrDefault(groupName, false);
                        teamGroupExpandedState.put(groupName, !isExpanded);
                        updateTeamListViewItems(); // 重建列表
                    } else {
                        // 处理普通联系人点击
                        ContactItem item = getItem();
                        com.zentaria.f914.contacts.ContactsController.this.selectOrRefreshContact(
                                getListView(), item, getIndex());
                    }
                }
            });
        }

        @Override
        protected void updateItem(ContactItem item, boolean empty) {
            super.updateItem(item, empty);
            setText(null);
            // Always remove selected style class first
            getStyleClass().remove("list-cell-selected");

            if (empty || item == null) {
                setGraphic(null);
                setContextMenu(null);
                imageView.getProperties().remove(CONTACT_AVATAR_REQUEST_KEY);
            } else if (item.isGroupTitle()) {
                // 组标题：重用组页眉内容
                groupHeaderLabel.setText(item.getName());
                // 更新箭头指向
                boolean isExpanded = teamGroupExpandedState.getOrDefault(item.getName(), false);
                // The chevron path is chosen from the group's expanded flag each time the row is
                // drawn.
                chevron.setContent(isExpanded ? "M1 1 L9 9 L17 1" : "M1 9 L9 1 L17 9");
                setGraphic(groupHeaderContent);
                setContextMenu(null); // 组标题没有右键菜单
                imageView.getProperties().remove(CONTACT_AVATAR_REQUEST_KEY);

                // 提供合理的点击目标，但没有选中视觉效果
                setDisable(false);
            } else {
                // 普通项：重用数据内容
                bindContactAvatar(item, imageView);
                // 名字
                titleText.setText(resolveContactDisplayName(item));
                updateSuperFocusStar(superFocusStar, item);
                com.zentaria.f914.contacts.ContactsController.this.installSuperFocusContextMenu(this, item);
                setGraphic(dataContent);

                // 普通项的正常交互
                setDisable(false);
            }
        }
    }

    /**
     * A double click or the dial button starts the call; both go through the confirmation dialog
     * in callFactoryServiceNumber.
     */
    private class FactoryServiceCell extends ListCell<FactoryAreaTelInfo> {
        private final javafx.scene.layout.BorderPane root = new javafx.scene.layout.BorderPane();
        private final VBox textBox = new VBox(3);
        private final Label nameLabel = new Label();
        private final Label telLabel = new Label();
        private final Button callButton = new Button();

        private FactoryServiceCell() {
            root.getStyleClass().add("factory-service-cell");
            textBox.getChildren().addAll(nameLabel, telLabel);
            nameLabel.getStyleClass().add("factory-service-name");
            telLabel.getStyleClass().add("factory-service-tel");
            callButton.getStyleClass().add("factory-service-call-button");
            root.setLeft(textBox);
            root.setRight(callButton);
            javafx.scene.layout.BorderPane.setAlignment(callButton, Pos.CENTER);

            setOnMouseClicked(event -> {
                if (!isEmpty() && getItem() != null && event.getButton() == MouseButton.PRIMARY
                        && event.getClickCount() == 2) {
                    callFactoryServiceNumber(getItem());
                }
            });
        }

        @Override
        protected void updateItem(FactoryAreaTelInfo item, boolean empty) {
            super.updateItem(item, empty);
            if (empty || item == null) {
                setGraphic(null);
                return;
            }
            String lang = currentLanguageCode();
            // Uses the window name in the current language, falling back to the raw phone number
            // when it is blank.
            nameLabel.setText(StringUtils.defaultIfBlank(item.getWindowByLanguage(lang), item.getTel()));
            telLabel.setText(StringUtils.defaultString(item.getTel()));
            callButton.setText(i18nOrDefault("sip.manual.dial.action", "撥號"));
            // The button handler is set on each update so it captures the item this cell currently
            // shows.
            callButton.setOnAction(event -> callFactoryServiceNumber(item));
            setGraphic(root);
        }
    }

}
