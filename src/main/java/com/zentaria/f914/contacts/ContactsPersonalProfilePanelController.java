/*
 * Drives a JavaFX contact profile panel. createPanel loads the FXML, and setVCardItem shows the
 * given ContactItem at once, then can fetch a fresh vCard in the background. The fresh data is
 * only applied if the panel is not disposed and still shows the same bare JID. Each render copies
 * the item's JID and name into roomId and roomName, feeds the embedded details controller, and
 * rebuilds a bottom action bar whose buttons depend on friendship, whether the profile is the
 * user's own, and whether SIP is enabled. Theme, language and SIP listeners are added in
 * initialize and removed in disposeProfilePanel, which also runs when the root leaves its scene.
 * The send, share, voice-call and add-friend handlers consult ContactInteractionPolicy, and the
 * add-friend and super-focus actions run on daemon threads behind AtomicBoolean guards, posting UI
 * changes back with Platform.runLater.
 */
package com.zentaria.f914.contacts;

import com.zentaria.f914.chat.ChatBelieve;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.MessageForwardSupport;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.VcardMsgContent;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactInteractionPolicy;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SipFeatureEventBus;
import com.zentaria.f914.util.SuperInterestSupport;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.VipAccessPolicy;
import com.zentaria.f914.util.VoiceCallActionSupport;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactsPersonalProfilePanelController implements ContactsList, Initializable {
    private static final Logger logger = LoggerFactory.getLogger(ContactsPersonalProfilePanelController.class);
    private static final int PROFILE_ACTION_ICON_SIZE = 28;
    private static final int PROFILE_VOICE_CALL_ICON_SIZE = 28;
    /**
     * Equals 7/6 and is applied to both axes of every action icon. A path 12 units wide therefore
     * renders about 14 units wide.
     */
    private static final double PROFILE_ICON_SCALE = 1.1666666666666667;
    @FXML private BorderPane rootPane;
    @FXML private StackPane topBar;
    @FXML private Label titleLabel;
    /**
     * FXMLLoader fills this through its nested-controller rule, which appends "Controller" to an
     * fx:include's fx:id. The include must therefore be named contactDetails, or this stays null
     * and initialize fails at setEmbeddedMode.
     */
    @FXML private ContanctRightController contactDetailsController;
    /**
     * The listeners are held in fields because removeListener needs the identical object. A fresh
     * method reference written at removal time would be a different instance and would stay
     * registered.
     */
    private final ThemeEventBus.ThemeListener profileThemeListener = this::applyTheme;
    private final LanguageSettingsEventBus.LanguageListener profileLanguageListener = this::onLanguageChanged;
    /**
     * The SIP callback defers to runLater, so refreshSipActionVisibility always touches the nodes
     * on the FX application thread, whichever thread fires the event.
     */
    private final SipFeatureEventBus.SipFeatureListener profileSipListener = enabled -> Platform.runLater(this::refreshSipActionVisibility);
    // 底部按钮 vbox + 图标 + 文本
    @FXML private VBox sendVBoxMsg;
    @FXML private VBox shareVcardVBox;
    @FXML private VBox voiceCallVBox;
    @FXML private VBox superFocusVBox;
    @FXML private SVGPath sendMsgIcon;
    @FXML private SVGPath shareVcardIcon;
    @FXML private SVGPath voiceCallIcon;
    @FXML private SVGPath addNewFriendIcon;
    @FXML private SVGPath superFocusIcon;
    @FXML private Label sendMsg;
    @FXML private Label shareVcardLabel;
    @FXML private Label voiceCallLabel;
    @FXML private Label superFocusLabel;

    @FXML private VBox addNewFriendVBox;
    @FXML private Label addNewFriendlbl;

    /**
     * Copied from favoriteItem on every render and read by the send, voice-call and add-friend
     * handlers. isGroup is always set to false here.
     */
    private String roomId, roomName;
    private boolean isGroup;
    private StackPane rightPane;
    /**
     * The item currently shown. It is null until setVCardItem runs and is swapped for the freshly
     * built item when an async refresh is accepted.
     */
    private ContactItem favoriteItem;
    /**
     * These strategy fields default to the static policy and utility methods they reference.
     * profileSensitiveFieldVisibility is handed to the details controller on each render.
     */
    private ProfileInteractionDecision profileInteractionDecision = ContactInteractionPolicy::canInteract;
    private Predicate<String> profileFriendLookup = ContactInteractionPolicy::isFriend;
    private Predicate<ContactItem> profileSensitiveFieldVisibility = VipAccessPolicy::canViewSensitiveContactFields;
    private BiFunction<String, String, ContactItem> profileContactCompletion = ContactsUtils::completionContactItem;
    private Consumer<String> profileFriendRequest = ContactsUtils::addNewFriend;
    private ProfileVoiceCallAction profileVoiceCallAction = VoiceCallActionSupport::triggerVoiceCall;
    private Runnable profileBlockedPrompt = this::showAddFriendBlockedPrompt;
    /**
     * Holds the controller of the nested copy of this panel that updateRightPane loads into
     * rightPane.
     */
    private ContactsPersonalProfilePanelController contactController;
    /**
     * Read once at the start of setVCardItem's refresh step, so changing it afterwards has no
     * effect on a refresh already started.
     */
    private boolean autoRefreshVCard = true;
    private Button overlayBackButton;
    private SVGPath overlayBackIcon;
    private Runnable overlayBackAction;
    private boolean overlayNavigationMode = false;
    /**
     * Both guards are flipped false to true with compareAndSet when a click starts and reset when
     * the work ends. A second click during that window is ignored.
     */
    private final AtomicBoolean addFriendInProgress = new AtomicBoolean(false);
    private final AtomicBoolean superFocusInProgress = new AtomicBoolean(false);
    /**
     * Receives the fresh item after each accepted refresh, on the FX thread, once the UI and
     * session have been updated.
     */
    private Consumer<ContactItem> profileRefreshedListener;
    /**
     * Volatile so a disposal made on any thread is seen by later checks in runLater callbacks and
     * render calls.
     */
    private volatile boolean profilePanelDisposed = false;

    /**
     * The stored pane is passed to ChatBelieve.openChatRoom when the send button is clicked, so it
     * must be set before that click. createPanel sets it right after the initial render.
     */
    public void setRightPane(StackPane rightPane) {
        this.rightPane = rightPane;
    }

    /**
     * Must be called before setVCardItem, because setVCardItem checks this flag only at the moment
     * it is called.
     */
    public void setAutoRefreshVCard(boolean autoRefreshVCard) {
        this.autoRefreshVCard = autoRefreshVCard;
    }

    /**
     * The flags are set right away, so applyTheme or triggerOverlayBack calls made before the
     * deferred block runs already see overlay mode. The button itself is built later on the FX
     * thread, and only once; repeated calls only swap the action it will invoke.
     */
    public void enableOverlayBackButton(Runnable onBack) {
        this.overlayNavigationMode = true;
        this.overlayBackAction = onBack;
        Platform.runLater(() -> {
            // Without a top bar there is nothing to attach the button to, but overlay mode and the
            // back action stay set.
            if (topBar == null) return;
            // Applying the overlay style first fixes the 48-pixel bar height and colours before
            // the button is added to it.
            applyOverlayNavigationTheme(BelieveManager.getSessionManager().getStyleMode());
            if (overlayBackButton == null) {
                overlayBackButton = new Button();
                overlayBackButton.setFocusTraversable(false);
                // Min, pref and max are all pinned to 46, so the StackPane cannot stretch the
                // button across the bar.
                overlayBackButton.setMinSize(46, 46);
                overlayBackButton.setPrefSize(46, 46);
                overlayBackButton.setMaxSize(46, 46);
                overlayBackButton.setStyle("-fx-background-color: transparent;" +
                        "-fx-background-radius: 4;" +
                        "-fx-cursor: hand;" +
                        "-fx-padding: 8 12 8 6;");
                overlayBackIcon = new SVGPath();
                overlayBackIcon.setContent("M15.41 7.41L14 6l-6 6 6 6 1.41-1.41L9.83 12z");
                // The icon is scaled unevenly, 1.8 across and 1.6 down.
                overlayBackIcon.setScaleX(1.8);
                overlayBackIcon.setScaleY(1.6);
                overlayBackButton.setGraphic(overlayBackIcon);
                // Pinned to the left inside the StackPane with a 6-pixel left margin, so the
                // centred title keeps its position.
                StackPane.setAlignment(overlayBackButton, Pos.CENTER_LEFT);
                StackPane.setMargin(overlayBackButton, new Insets(0, 0, 0, 6));
                topBar.getChildren().add(overlayBackButton);
            }
            // Matches the back icon to the current mode. applyOverlayNavigationTheme repeats this
            // whenever the theme changes later.
            if (overlayBackIcon != null) {
                overlayBackIcon.setFill("dark".equals(BelieveManager.getSessionManager().getStyleMode())
                        ? Color.web("#FFFFFF") : Color.web("#222222"));
            }
            // The handler reads overlayBackAction when clicked rather than capturing it, so a
            // later enableOverlayBackButton call with a new action takes effect on the existing
            // button.
            overlayBackButton.setOnAction(evt -> {
                if (overlayBackAction != null) {
                    overlayBackAction.run();
                }
            });
        });
    }

    /**
     * Lets callers run the back action without a click. It returns true only when an action is
     * registered and has been run.
     */
    public boolean triggerOverlayBack() {
        if (overlayBackAction != null) {
            overlayBackAction.run();
            return true;
        }
        return false;
    }

    /**
     * The disposed flag is set first, so any refresh callback still queued on the FX thread
     * returns without rendering. The same listener instances registered in initialize are then
     * removed. The identity hash in the log tells apart panels that share the same class and FXML.
     */
    public void disposeProfilePanel(String reason) {
        profilePanelDisposed = true;
        if (contactDetailsController != null) {
            contactDetailsController.disposeProfileView();
        }
        ThemeEventBus.removeListener(profileThemeListener);
        LanguageSettingsEventBus.removeListener(profileLanguageListener);
        SipFeatureEventBus.removeListener(profileSipListener);
        logger.info("[PROFILE_TRACE][contact_profile] stage=panel_disposed reason={} targetView={}",
                reason,
                rootPane == null ? null : System.identityHashCode(rootPane));
    }

    /**
     * Only one listener is kept; a new call replaces the previous one, and null turns the
     * notification off.
     */
    public void setProfileRefreshedListener(Consumer<ContactItem> listener) {
        this.profileRefreshedListener = listener;
    }

    /**
     * With a null item, favoriteItem becomes null and the render step returns without touching the
     * nodes, so whatever was shown before stays. The refresh is skipped when auto-refresh is off,
     * the item is null, or it has no string JID.
     */
    public void setVCardItem(ContactItem item) {
        SuperInterestSupport.applyToContactItem(item);
        favoriteItem = item;
        setContactsPersonalProfile(); // 先用传入的缓存数据立即显示
        if (!autoRefreshVCard || item == null || item.getStrJid() == null) {
            return; // auto-refresh disabled or no jid
        }
        // 异步拉取 vCard，成功后替换 favoriteItem 并重新渲染
        String jid = item.getStrJid();
        // The username is captured now, before the async call, and used when the callback builds
        // the fresh item.
        String userNO = BelieveManager.getSessionManager().getUsername();
        logger.info("[PROFILE_TRACE][contact_profile] stage=refresh_start jid={} avatarPath={}",
                jid, item.getAvatarPath());
        BelieveAPI.refreshVCardAsync(jid, BelieveManager.getSessionManager().getSsoAccessToken(), fresh -> {
            ContactItem freshItem = ContactsUtils.buildContactItem(jid, userNO, fresh);
            // When no item can be built from the response, nothing changes and the refreshed
            // listener is not called.
            if (freshItem == null) return;
            Platform.runLater(() -> {
                if (profilePanelDisposed) return;
                // 确保 query 结果仍然对应当前 panel 所绑定的 jid（防止快速切换联系人时 race）
                if (favoriteItem == null || !StringUtils.equalsIgnoreCase(
                        ContactInteractionPolicy.normalizeBareJid(jid),
                        ContactInteractionPolicy.normalizeBareJid(favoriteItem.getStrJid()))) {
                    return;
                }
                // 保留本地备注
                freshItem.setRemark(ContactsController.resolveRefreshedRemark(favoriteItem, freshItem));
                // Carries the shown item's canAddFriend flag over to the fresh item.
                freshItem.setCanAddFriend(favoriteItem == null || favoriteItem.isCanAddFriend());
                // The super-interest state on the fresh item is derived from the shown item
                // through SuperInterestSupport.inheritThenApply.
                SuperInterestSupport.inheritThenApply(freshItem, favoriteItem);
                // Used only in the trace log below; the panel re-renders whether or not anything
                // changed.
                boolean changed = hasProfileChanged(favoriteItem, freshItem);
                logger.info("[PROFILE_TRACE][contact_profile] stage=refresh_done jid={} changed={} oldAvatar={} freshAvatar={}",
                        jid,
                        changed,
                        favoriteItem == null ? null : favoriteItem.getAvatarPath(),
                        freshItem.getAvatarPath());
                String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
                // Both JIDs are trimmed and compared ignoring case. Here an exact match is
                // required, unlike the bottom bar, which also accepts a resource suffix.
                boolean selfProfile = StringUtils.equalsIgnoreCase(StringUtils.trimToEmpty(jid), StringUtils.trimToEmpty(selfJid));
                if (selfProfile) {
                    // For the user's own profile, the fresh item is stamped with the current time
                    // and stored as the session's own contact item.
                    freshItem.setLastUpdateTime(System.currentTimeMillis());
                    BelieveManager.getSessionManager().setMyContactItem(freshItem);
                }
                // favoriteItem is replaced even when the panel is hidden, so the next render uses
                // the fresh data.
                favoriteItem = freshItem;
                // A hidden window skips the redraw only. The session, avatar views, listener and
                // contact list below are still updated.
                if (isProfilePanelVisibleForAsyncUpdate()) {
                    setContactsPersonalProfile();
                } else {
                    logger.info("[PROFILE_TRACE][contact_profile] stage=refresh_skip_ui jid={} reason=panel_not_visible", jid);
                }
                if (selfProfile) {
                    ChatChannelUtils.refreshCurrentUserAvatarViews();
                }
                if (profileRefreshedListener != null) {
                    profileRefreshedListener.accept(freshItem);
                }
                // Assumes the chat manager's contact list is a ContactsController; the cast throws
                // for any other ContactsList implementation.
                ContactsController cc = (ContactsController) BelieveManager.getChatManager().getContactsList();
                if (cc != null) {
                    cc.updateContactItem(freshItem);
                }
            });
        }, true);
    }

    /**
     * Returns true when there is no current item and false when there is no fresh item. Null
     * strings count as empty, so a name going from null to "" is not a change. The super-interest
     * flag and rank are compared directly.
     */
    private boolean hasProfileChanged(ContactItem current, ContactItem fresh) {
        if (current == null) return true;
        if (fresh == null) return false;
        return !StringUtils.equals(StringUtils.defaultString(current.getName()), StringUtils.defaultString(fresh.getName()))
                || !StringUtils.equals(StringUtils.defaultString(current.getNickname()), StringUtils.defaultString(fresh.getNickname()))
                || !StringUtils.equals(StringUtils.defaultString(current.getAvatarPath()), StringUtils.defaultString(fresh.getAvatarPath()))
                || !StringUtils.equals(StringUtils.defaultString(current.getGender()), StringUtils.defaultString(fresh.getGender()))
                || !StringUtils.equals(StringUtils.defaultString(current.getLocation()), StringUtils.defaultString(fresh.getLocation()))
                || !StringUtils.equals(StringUtils.defaultString(current.getCompany()), StringUtils.defaultString(fresh.getCompany()))
                || !StringUtils.equals(StringUtils.defaultString(current.getPosition()), StringUtils.defaultString(fresh.getPosition()))
                || !StringUtils.equals(StringUtils.defaultString(current.getBg()), StringUtils.defaultString(fresh.getBg()))
                || !StringUtils.equals(StringUtils.defaultString(current.getBu()), StringUtils.defaultString(fresh.getBu()))
                || !StringUtils.equals(StringUtils.defaultString(current.getSubOrg()), StringUtils.defaultString(fresh.getSubOrg()))
                || !StringUtils.equals(StringUtils.defaultString(current.getEmail()), StringUtils.defaultString(fresh.getEmail()))
                || !StringUtils.equals(StringUtils.defaultString(current.getBusinessEmail()), StringUtils.defaultString(fresh.getBusinessEmail()))
                || !StringUtils.equals(StringUtils.defaultString(current.getSip_num()), StringUtils.defaultString(fresh.getSip_num()))
                || !StringUtils.equals(StringUtils.defaultString(current.getVipUser()), StringUtils.defaultString(fresh.getVipUser()))
                || !StringUtils.equals(StringUtils.defaultString(current.getInternetmail()), StringUtils.defaultString(fresh.getInternetmail()))
                || !StringUtils.equals(StringUtils.defaultString(current.getSupernotesemail()), StringUtils.defaultString(fresh.getSupernotesemail()))
                || !StringUtils.equals(StringUtils.defaultString(current.getRemark()), StringUtils.defaultString(fresh.getRemark()))
                || !StringUtils.equals(StringUtils.defaultString(current.getHireDate()), StringUtils.defaultString(fresh.getHireDate()))
                || !StringUtils.equals(StringUtils.defaultString(current.getCostcode()), StringUtils.defaultString(fresh.getCostcode()))
                || !StringUtils.equals(StringUtils.defaultString(current.getCLASS()), StringUtils.defaultString(fresh.getCLASS()))
                || current.isSuperInterest() != fresh.isSuperInterest()
                || current.getSuperInterestRankId() != fresh.getSuperInterestRankId();
    }

    /**
     * favoriteItem is still null during FXML loading. The render inside updateLocaleAndFont
     * therefore returns early, and only the labels and fonts are set at this point.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        BelieveManager.getSessionManager().getCurApiLanguage();
        titleLabel.setText(BelieveManager.getI18nUtil().get( "contact.person.info.title"));

        updateLocaleAndFont();

        // ---- 应用初始主题 ----
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        // Needs rootPane to be injected already, which holds during initialize. A null style mode
        // would throw inside applyTheme at newTheme.equals.
        applyTheme(currentTheme);

        // 监听主题全局变更
        ThemeEventBus.addListener(profileThemeListener);

        // 监听语言全局变更 - 强制更新文本和字体
        LanguageSettingsEventBus.addListener(profileLanguageListener);
        // All three registrations pair with the removals in disposeProfilePanel.
        SipFeatureEventBus.addListener(profileSipListener);

        // Set here and again on every render, ahead of updateData.
        contactDetailsController.setEmbeddedMode();

        // Reacts only to a scene to no-scene change, so the first attachment (no scene to scene)
        // does not dispose. Nothing in this class clears the disposed flag or re-adds the
        // listeners, so disposal is one-way.
        if (rootPane != null) {
            rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (oldScene != null && newScene == null) {
                    disposeProfilePanel("scene_detached");
                }
            });
        }
    }

    /**
     * This is the single render path. It runs on the initial item, on accepted refreshes, on
     * language changes and after a successful super-focus toggle. It does nothing without an item
     * or after disposal.
     */
    private void setContactsPersonalProfile() {
        if (favoriteItem == null || profilePanelDisposed) return;
        SuperInterestSupport.applyToContactItem(favoriteItem);
        roomId = favoriteItem.getStrJid();
        roomName = favoriteItem.getName();
        isGroup = false;
        String currentTheme = BelieveManager.getSessionManager().getStyleMode();
        contactDetailsController.setEmbeddedMode();
        // The visibility predicate is handed over on every render, before the data.
        contactDetailsController.setSensitiveFieldVisibility(profileSensitiveFieldVisibility);
        contactDetailsController.updateData(favoriteItem);
        String csspath = "/contacts/" + ( "dark".equals(currentTheme) ? "ContactsPersonalProfilePanel-dark.css" : "ContactsPersonalProfilePanel.css");
        setContactsPersonalProfileBottom(csspath, currentTheme);
        // 按语言强制字体族
        applyContactsPersonalProfileFontStackByLanguage();
    }

    /**
     * Returns false when disposed or there is no root. It returns true when the root is not in a
     * scene yet, or its scene has no window. Otherwise it returns true only while that window is
     * showing.
     */
    private boolean isProfilePanelVisibleForAsyncUpdate() {
        if (profilePanelDisposed || rootPane == null) {
            return false;
        }
        if (rootPane.getScene() == null) {
            // 尚未进入场景图时仍然更新
            return true;
        }
        Window window = rootPane.getScene().getWindow();
        return window == null || window.isShowing();
    }

    /**
     * Every call resets the geometry, fill and scale of each icon, sets the localized labels,
     * decides which buttons are visible, and then rebuilds the bar. This makes the method safe to
     * repeat on each render.
     */
    private void setContactsPersonalProfileBottom(String csspath, String Theme) {
        logger.info("setContactsPersonalProfileBottom-Theme:" + Theme);
        String cssColor = "";
        // The icon colour is fixed and does not depend on the theme passed in.
        cssColor = "#2C74FC";
        logger.info("setContactsPersonalProfileBottom-cssColor:" + cssColor);
        // 定义 SnapshotParameters 并设置透明背景
        SnapshotParameters params = new SnapshotParameters();
        params.setFill(Color.TRANSPARENT);
        params.setDepthBuffer(true);

        // 图标 svg 内容
        sendMsgIcon.setContent("M4.51367 19.874C4.35787 19.7874 4.22807 19.6605 4.1377 19.5068C4.04732 19.3532 3.99999 19.1783 4 19V6.55664C4.00053 5.87864 4.27058 5.22942 4.75 4.75C5.22942 4.27058 5.87864 4.00053 6.55664 4H17.4453C18.1233 4.00053 18.7735 4.27058 19.2529 4.75C19.7323 5.22942 20.0014 5.87864 20.002 6.55664V15C20.0014 15.678 19.7323 16.3282 19.2529 16.8076C18.7735 17.287 18.1233 17.5561 17.4453 17.5566H9.22363L5.52441 19.8496C5.3662 19.9488 5.18282 20.0015 4.99609 20.001C4.82737 19.9994 4.66128 19.9558 4.51367 19.874ZM6.00098 6.55664V17.2002L8.41211 15.7002C8.57054 15.6016 8.75384 15.5493 8.94043 15.5498H17.4404C17.5134 15.5499 17.5849 15.5357 17.6523 15.5078C17.7198 15.4799 17.7814 15.4394 17.833 15.3877C17.8846 15.336 17.9253 15.2745 17.9531 15.207C17.9809 15.1395 17.9954 15.0671 17.9951 14.9941V6.55078C17.9954 6.47778 17.9809 6.4054 17.9531 6.33789C17.9253 6.27038 17.8846 6.2089 17.833 6.15723C17.7814 6.10556 17.7198 6.06502 17.6523 6.03711C17.5849 6.0092 17.5134 5.99498 17.4404 5.99512H6.55176C6.47853 5.99551 6.40632 6.01056 6.33887 6.03906C6.27142 6.06757 6.21049 6.10889 6.15918 6.16113C6.10787 6.21337 6.06733 6.27482 6.04004 6.34277C6.01275 6.41072 6.00005 6.48342 6.00098 6.55664ZM9.50098 13.4941C9.23576 13.4941 8.98148 13.3887 8.79395 13.2012C8.60641 13.0136 8.50098 12.7594 8.50098 12.4941C8.50098 12.2289 8.60641 11.9746 8.79395 11.7871C8.98148 11.5996 9.23576 11.4941 9.50098 11.4941H12.001C12.2662 11.4941 12.5205 11.5996 12.708 11.7871C12.8955 11.9746 13.001 12.2289 13.001 12.4941C13.001 12.7594 12.8955 13.0136 12.708 13.2012C12.5205 13.3887 12.2662 13.4941 12.001 13.4941H9.50098ZM9.50098 10.0654C9.23576 10.0654 8.98148 9.96 8.79395 9.77246C8.60641 9.58492 8.50098 9.33065 8.50098 9.06543C8.50098 8.80021 8.60641 8.54496 8.79395 8.35742C8.98148 8.16989 9.23576 8.06543 9.50098 8.06543H14.501C14.7662 8.06543 15.0205 8.16989 15.208 8.35742C15.3955 8.54496 15.501 8.80021 15.501 9.06543C15.501 9.33065 15.3955 9.58492 15.208 9.77246C15.0205 9.96 14.7662 10.0654 14.501 10.0654H9.50098Z");
        sendMsgIcon.setFill(Color.web(cssColor));
        sendMsgIcon.setScaleX(PROFILE_ICON_SCALE);
        sendMsgIcon.setScaleY(PROFILE_ICON_SCALE);

        addNewFriendIcon.setContent( "M16.043 20V18H14.043C13.7778 18 13.5234 17.8946 13.3359 17.7071C13.1483 17.5196 13.043 17.2652 13.043 17C13.043 16.7347 13.1483 16.4803 13.3359 16.2928C13.5234 16.1053 13.7778 16 14.043 16H16.043V14C16.043 13.7347 16.1483 13.4803 16.3359 13.2928C16.5234 13.1053 16.7778 13 17.043 13C17.3082 13 17.5625 13.1053 17.7501 13.2928C17.9376 13.4803 18.043 13.7347 18.043 14V16H20.043C20.3082 16 20.5625 16.1053 20.7501 16.2928C20.9376 16.4803 21.043 16.7347 21.043 17C21.043 17.2652 20.9376 17.5196 20.7501 17.7071C20.5625 17.8946 20.3082 18 20.043 18H18.043V20C18.043 20.2652 17.9376 20.5196 17.7501 20.7071C17.5625 20.8946 17.3082 21 17.043 21C16.7778 21 16.5234 20.8946 16.3359 20.7071C16.1483 20.5196 16.043 20.2652 16.043 20ZM3.043 20C3.04513 18.1871 3.59371 16.4169 4.61713 14.9206C5.64056 13.4243 7.09129 12.2713 8.78 11.612C7.94109 10.8086 7.40811 9.73797 7.27258 8.5843C7.13704 7.43064 7.40741 6.26588 8.03726 5.28987C8.66711 4.31386 9.61713 3.58758 10.7242 3.23579C11.8312 2.88401 13.0262 2.92862 14.1039 3.36201C15.1817 3.79541 16.0748 4.59051 16.6301 5.61079C17.1854 6.63107 17.3681 7.81286 17.1469 8.9532C16.9257 10.0935 16.3143 11.1213 15.4178 11.8599C14.5213 12.5986 13.3956 13.002 12.234 13.0009C12.189 13.0009 12.145 13.0009 12.101 13.0009C12.082 13.0009 12.062 13.0009 12.043 13.0009C10.1871 13.003 8.40788 13.7412 7.09559 15.0535C5.78329 16.3658 5.04512 18.1451 5.043 20.0009C5.043 20.2661 4.93764 20.5205 4.75011 20.7081C4.56257 20.8956 4.30822 21.0009 4.043 21.0009C3.77778 21.0009 3.52343 20.8956 3.33589 20.7081C3.14836 20.5205 3.043 20.2652 3.043 20ZM9.23399 7.99995C9.23399 8.5933 9.40995 9.17335 9.73959 9.6667C10.0692 10.16 10.5378 10.5445 11.086 10.7716C11.6341 10.9986 12.2373 11.0581 12.8193 10.9423C13.4012 10.8266 13.9358 10.5408 14.3553 10.1213C14.7749 9.70173 15.0606 9.16722 15.1764 8.58528C15.2921 8.00334 15.2327 7.40006 15.0056 6.85188C14.7786 6.3037 14.3941 5.83521 13.9007 5.50557C13.4074 5.17592 12.8273 4.99995 12.234 4.99995C11.4383 4.99995 10.6753 5.31601 10.1127 5.87862C9.55008 6.44122 9.23399 7.2043 9.23399 7.99995Z");
        addNewFriendIcon.setFill(Color.web(cssColor));
        addNewFriendIcon.setScaleX(PROFILE_ICON_SCALE);
        addNewFriendIcon.setScaleY(PROFILE_ICON_SCALE);

        voiceCallIcon.setContent("M4.07485 7.118C3.95599 7.90994 3.98072 8.71682 4.14785 9.5C4.17785 9.657 4.21585 9.814 4.25785 9.97C4.48494 10.8001 4.81341 11.5992 5.23585 12.349C5.9869 13.6754 6.92108 14.8893 8.01085 15.955L8.02585 15.971L8.04185 15.986C9.10755 17.0758 10.3215 18.01 11.6479 18.761C12.3978 19.1833 13.1968 19.5117 14.0269 19.739C14.1819 19.781 14.3399 19.818 14.4969 19.849C15.2807 20.0164 16.0883 20.0411 16.8809 19.922C17.8075 19.8154 18.6591 19.3611 19.2639 18.651C19.6572 18.0843 19.9095 17.4319 19.9999 16.748C20.0059 16.518 19.9779 15.948 19.6129 15.742C18.9629 15.384 16.4819 13.902 16.4619 13.892C15.5889 13.485 14.9709 14.3 14.4719 14.958C14.3667 15.104 14.2525 15.2433 14.1299 15.375C14.0254 15.4907 13.8985 15.5839 13.7569 15.649C13.7137 15.6662 13.6673 15.6739 13.6208 15.6715C13.5744 15.6691 13.529 15.6566 13.4879 15.635C12.413 15.0568 11.4194 14.3389 10.5329 13.5L10.5169 13.485L10.4999 13.467C9.66139 12.5807 8.94383 11.5874 8.36585 10.513C8.34423 10.4718 8.33179 10.4265 8.32937 10.38C8.32696 10.3336 8.33462 10.2872 8.35185 10.244C8.41692 10.1024 8.51014 9.97544 8.62585 9.871C8.75754 9.74837 8.89682 9.63414 9.04285 9.529C9.70085 9.029 10.5159 8.411 10.1089 7.539C10.0989 7.519 8.61585 5.039 8.25885 4.388C8.05685 4.022 7.48185 4 7.25185 4C6.56701 4.08956 5.91351 4.34156 5.34585 4.735C4.63572 5.33973 4.18148 6.19138 4.07485 7.118Z" );
        voiceCallIcon.setFill(Color.web(cssColor));
        voiceCallIcon.setScaleX(PROFILE_ICON_SCALE);
        voiceCallIcon.setScaleY(PROFILE_ICON_SCALE);
        // Only the icon is forced visible here. Whether the whole voice-call button appears is
        // decided later by voiceCallVBox and the SIP flag.
        voiceCallIcon.setVisible(true);
        voiceCallIcon.setManaged(true);

        shareVcardIcon.setContent("M6 19C5.73478 19 5.48044 18.8947 5.29291 18.7072C5.10537 18.5196 5 18.2652 5 18C5 17.7348 5.10537 17.4804 5.29291 17.2929C5.48044 17.1053 5.73478 17 6 17H18C18.2652 17 18.5196 17.1053 18.7071 17.2929C18.8946 17.4804 19 17.7348 19 18C19 18.2652 18.8946 18.5196 18.7071 18.7072C18.5196 18.8947 18.2652 19 18 19H6ZM7 14C7 11.621 7.51099 10.108 8.65399 9.09999C9.85399 8.03599 11.68 7.63099 14.473 7.82899L13.352 6.70802C13.1742 6.51869 13.0771 6.26763 13.0811 6.00794C13.0851 5.74826 13.19 5.50037 13.3736 5.31666C13.5572 5.13295 13.805 5.02779 14.0647 5.02357C14.3244 5.01935 14.5756 5.1163 14.765 5.29396L17.707 8.235C17.8003 8.3279 17.8743 8.43836 17.9248 8.55995C17.9753 8.68153 18.0013 8.81184 18.0013 8.94349C18.0013 9.07515 17.9753 9.20558 17.9248 9.32716C17.8743 9.44874 17.8003 9.55908 17.707 9.65199L14.765 12.5921C14.672 12.6848 14.5616 12.7584 14.4401 12.8085C14.3186 12.8586 14.1885 12.8842 14.0571 12.884C13.9257 12.8839 13.7956 12.8578 13.6743 12.8074C13.553 12.7569 13.4428 12.683 13.35 12.59C13.2572 12.4969 13.1837 12.3866 13.1336 12.2651C13.0835 12.1437 13.0578 12.0135 13.058 11.8821C13.0581 11.7507 13.0842 11.6206 13.1346 11.4993C13.1851 11.378 13.2589 11.2678 13.352 11.1751L14.677 9.85206C12.318 9.64706 10.777 9.89306 9.983 10.5971C9.304 11.1971 9.00101 12.2461 9.00101 14.0031C9.00101 14.2683 8.89564 14.5226 8.7081 14.7101C8.52056 14.8976 8.26622 15.0031 8.00101 15.0031C7.73579 15.0031 7.48142 14.8976 7.29388 14.7101C7.10635 14.5226 7.00101 14.2683 7.00101 14.0031L7 14Z");
        shareVcardIcon.setFill(Color.web(cssColor));
        shareVcardIcon.setScaleX(PROFILE_ICON_SCALE);
        shareVcardIcon.setScaleY(PROFILE_ICON_SCALE);

        // The super-focus icon takes one of two fills, depending on the item's current
        // super-interest state.
        renderSuperFocusIcon(SuperInterestSupport.isSuperInterest(favoriteItem), params);

        // 按钮文字，依语言设置
        voiceCallLabel.setText(BelieveManager.getI18nUtil().get( "contact.voiceCall"));
        sendMsg.setText(BelieveManager.getI18nUtil().get( "contact.sendMsg"));
        shareVcardLabel.setText(BelieveManager.getI18nUtil().get( "contact.shareVcard"));
        addNewFriendlbl.setText(BelieveManager.getI18nUtil().get( "contact.addNewFriend"));
        // Also dims and disables the super-focus button while a toggle is still running.
        updateSuperFocusButtonState();

        // Read once per render. Later SIP changes arrive through refreshSipActionVisibility.
        boolean sipEnabled = BelieveManager.isSipFeatureEnabled();

        boolean isSelfProfile = false;
        String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
        String profileJid = favoriteItem == null ? "" : StringUtils.trimToEmpty(favoriteItem.getStrJid());
        if (StringUtils.isNotBlank(selfJid) && StringUtils.isNotBlank(profileJid)) {
            // Matches the exact JID ignoring case, or the JID with any resource. For example, self
            // "user@host" and profile "User@Host/desktop" lowercase to a value starting with
            // "user@host/", so the profile counts as the user's own.
            isSelfProfile = profileJid.equalsIgnoreCase(selfJid) ||
                    profileJid.toLowerCase().startsWith(selfJid.toLowerCase() + "/");
        }
        String targetJid = resolveTargetJid(favoriteItem);
        // Friendship is looked up by the bare target JID, not by the raw string JID.
        boolean isFriend = ContactInteractionPolicy.isFriend(targetJid);
        boolean canAddFriend = favoriteItem != null && favoriteItem.isCanAddFriend();
        logger.info("profile bottom actions targetJid={} selfJid={} isFriend={} canAddFriend={} isSelfProfile={}",
                targetJid, selfJid, isFriend, canAddFriend, isSelfProfile);
        // The send button is always shown, for the user's own profile too.
        sendVBoxMsg.setVisible(true);
        sendVBoxMsg.setManaged(true);
        sendVBoxMsg.setAlignment(Pos.CENTER);
        // The share button needs an item and a non-blank target JID.
        boolean showShareVcard = favoriteItem != null && StringUtils.isNotBlank(targetJid);
        shareVcardVBox.setVisible(showShareVcard);
        shareVcardVBox.setManaged(showShareVcard);
        shareVcardVBox.setAlignment(Pos.CENTER);
        voiceCallVBox.setVisible(sipEnabled);
        voiceCallVBox.setManaged(sipEnabled);
        voiceCallVBox.setAlignment(Pos.CENTER);
        addNewFriendVBox.setAlignment(Pos.CENTER);
        if (superFocusVBox != null) {
            superFocusVBox.setAlignment(Pos.CENTER);
        }

        // Non-friends get the add button, friends get the super-focus button, and the user's own
        // profile gets neither. Visible and managed always change together, because
        // rebuildProfileActionBar uses the managed flag as its signal.
        boolean showAddFriend = !isFriend && !isSelfProfile;
        addNewFriendVBox.setVisible(showAddFriend);
        addNewFriendVBox.setManaged(showAddFriend);
        boolean showSuperFocus = isFriend && !isSelfProfile;
        if (superFocusVBox != null) {
            superFocusVBox.setVisible(showSuperFocus);
            superFocusVBox.setManaged(showSuperFocus);
        }

        rebuildProfileActionBar();
    }

    private void updateRightText(String selectedLang) {
    }

    /**
     * Only the voice-call button is updated; the other buttons keep the state from the last
     * render.
     */
    private void refreshSipActionVisibility() {
        boolean sipEnabled = BelieveManager.isSipFeatureEnabled();
        if (voiceCallVBox != null) {
            voiceCallVBox.setVisible(sipEnabled);
            voiceCallVBox.setManaged(sipEnabled);
        }
        rebuildProfileActionBar();
    }

    /**
     * Returns early unless the send button sits directly in an HBox. Managed buttons are re-added
     * in the order send, share, add friend, super focus, voice call, and setAll detaches the rest.
     * Example: a friend with SIP off gives send, share and super focus. Detached buttons stay
     * referenced by their fields, so a later rebuild can add them back.
     */
    private void rebuildProfileActionBar() {
        if (sendVBoxMsg == null || !(sendVBoxMsg.getParent() instanceof HBox actionBar)) {
            return;
        }
        List<Node> actions = new ArrayList<>();
        actions.add(sendVBoxMsg);
        if (shareVcardVBox != null && shareVcardVBox.isManaged()) {
            actions.add(shareVcardVBox);
        }
        if (addNewFriendVBox != null && addNewFriendVBox.isManaged()) {
            actions.add(addNewFriendVBox);
        }
        if (superFocusVBox != null && superFocusVBox.isManaged()) {
            actions.add(superFocusVBox);
        }
        if (voiceCallVBox != null && voiceCallVBox.isManaged()) {
            actions.add(voiceCallVBox);
        }
        actionBar.setAlignment(Pos.CENTER);
        actionBar.getChildren().setAll(actions);
        actionBar.setSpacing(24.0);
    }

    /**
     * The label key follows the current state: "cancel" when super interest is on, "set" when it
     * is off. While a toggle runs, the button is disabled, ignores the mouse and drops to 0.55
     * opacity.
     */
    private void updateSuperFocusButtonState() {
        boolean enabled = SuperInterestSupport.isSuperInterest(favoriteItem);
        if (superFocusLabel != null) {
            superFocusLabel.setText(BelieveManager.getI18nUtil().get(enabled ? "super.focus.cancel" : "super.focus.set"));
        }
        if (superFocusVBox != null) {
            superFocusVBox.setDisable(superFocusInProgress.get());
            superFocusVBox.setMouseTransparent(superFocusInProgress.get());
            superFocusVBox.setOpacity(superFocusInProgress.get() ? 0.55 : 1.0);
        }
        renderSuperFocusIcon(enabled, null);
    }

    /**
     * Returns when the icon is not injected. The fill follows the enabled flag.
     */
    private void renderSuperFocusIcon(boolean enabled, SnapshotParameters existingParams) {
        if (superFocusIcon == null) return;
        superFocusIcon.setContent("M16.8346 21.0029C16.3632 20.9492 15.9146 20.7711 15.5346 20.4869L12.0006 18.4169L8.47264 20.4859C8.04313 20.8373 7.49782 21.0157 6.94364 20.9859C6.71863 20.9464 6.50588 20.8551 6.32225 20.7192C6.13862 20.5833 5.98914 20.4066 5.88564 20.2029C5.69309 19.687 5.69309 19.1189 5.88564 18.6029L6.73564 14.5289L3.69564 11.7439C3.18164 11.2749 2.84064 10.9639 2.76564 10.4439C2.73303 10.2207 2.75155 9.99304 2.81981 9.77806C2.88806 9.56308 3.00427 9.36641 3.15964 9.20291C3.58698 8.84868 4.10174 8.74259 4.68564 8.69291C5.26955 8.64322 8.74064 8.25691 8.74064 8.25691L10.4006 4.46591C10.6826 3.82191 10.8696 3.39591 11.3426 3.15791C11.5466 3.05411 11.7723 3 12.0011 3C12.23 3 12.4557 3.05411 12.6596 3.15791C13.1246 3.39191 13.3116 3.81791 13.5946 4.45791L15.2576 8.25091L19.3116 8.6869C19.8631 8.65926 20.4052 8.83745 20.8326 9.1869C20.9887 9.35054 21.1057 9.54735 21.175 9.7626C21.2443 9.97784 21.264 10.206 21.2326 10.4299C21.1576 10.9509 20.8166 11.2619 20.3016 11.7299L17.2626 14.5149L18.1126 18.5899C18.3062 19.1057 18.3062 19.6741 18.1126 20.1899C18.0084 20.3919 17.8588 20.5671 17.6756 20.7017C17.4924 20.8363 17.2806 20.9268 17.0566 20.9659C16.9832 20.9777 16.909 20.9837 16.8346 20.9839M5.43464 10.6249L8.18564 13.1469C8.34634 13.2793 8.48359 13.4379 8.59164 13.6159C8.69218 13.7943 8.75514 13.9913 8.77664 14.1949C8.79067 14.3965 8.77244 14.5991 8.72264 14.7949L7.95564 18.4679L11.1226 16.6109C11.2971 16.4959 11.4899 16.4114 11.6926 16.3609C11.8955 16.3189 12.1048 16.3189 12.3076 16.3609C12.5114 16.4119 12.7051 16.4967 12.8806 16.6119L16.0446 18.4679L15.2816 14.8069C15.2286 14.6058 15.2093 14.3973 15.2246 14.1899C15.2458 13.989 15.3074 13.7944 15.4056 13.6179C15.5143 13.438 15.6525 13.2777 15.8146 13.1439L18.5656 10.6219L14.9006 10.2319C14.6885 10.221 14.4799 10.1726 14.2846 10.0889C14.0988 10.0041 13.9332 9.88066 13.7986 9.72691C13.6658 9.567 13.5604 9.38623 13.4866 9.19191L12.0006 5.80291L10.5146 9.19391C10.4399 9.39013 10.3331 9.5726 10.1986 9.73391C10.0594 9.88856 9.88902 10.0119 9.69864 10.0959C9.51029 10.1749 9.30964 10.2206 9.10564 10.2309L5.43464 10.6249Z");
        superFocusIcon.setFill(enabled ? Color.web("#F5A524") : Color.web("#2C74FC"));
        superFocusIcon.setScaleX(PROFILE_ICON_SCALE);
        superFocusIcon.setScaleY(PROFILE_ICON_SCALE);
    }

    /**
     * Called from initialize and, via runLater, on language changes. The share label is set only
     * by the render step, so with no item it keeps its FXML text.
     */
    public void updateLocaleAndFont() {
        // 按钮文字多语言更新
        titleLabel.setText(BelieveManager.getI18nUtil().get( "contact.person.info.title"));
        voiceCallLabel.setText(BelieveManager.getI18nUtil().get( "contact.voiceCall"));
        sendMsg.setText(BelieveManager.getI18nUtil().get( "contact.sendMsg"));
        addNewFriendlbl.setText(BelieveManager.getI18nUtil().get( "contact.addNewFriend"));
        updateSuperFocusButtonState();
        setContactsPersonalProfile();
        applyContactsPersonalProfileFontStackByLanguage();
    }

    /**
     * Same as the full overload with auto-refresh turned on.
     */
    public static Node createPanel(double width, double height, ContactItem contactpersonitem, StackPane rightPane) {

        return createPanel(width, height, contactpersonitem, rightPane, true);
    }

    /**
     * @param autoRefreshVCard false to disable async vCard refresh inside the panel
     */
    public static Node createPanel(double width, double height, ContactItem contactpersonitem, StackPane rightPane, boolean autoRefreshVCard) {
        // The auto-refresh flag is set before setVCardItem because that method reads it
        // immediately. Load failures are logged and replaced by a localized error label, so
        // callers always get a Node back.
        try {
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(ContactsPersonalProfilePanelController.class.getResource("/contacts/ContactsPersonalProfilePanel.fxml"));
            BorderPane panel = loader.load();
            ContactsPersonalProfilePanelController controller = loader.getController();
            controller.setAutoRefreshVCard(autoRefreshVCard);
            controller.setVCardItem(contactpersonitem);
            controller.setRightPane(rightPane);
            return panel;
        } catch (IOException e) {
            LogSanitizer.logException(e);
            return new Label( BelieveManager.getI18nUtil().get( "panel.load.failed"));
        }
    }

    /**
     * 应用主题到个人资料面板
     * @param newTheme 主题名称
     */
    public void applyTheme(String newTheme) {
        // 动态加载对应的 CSS 文件
        String csspath = "/contacts/" + (newTheme.equals("dark") ? "ContactsPersonalProfilePanel-dark.css" : "ContactsPersonalProfilePanel.css");
        logger.info("applyTheme : " + csspath);
        rootPane.getStylesheets().clear(); // 清除现有的 CSS
        // A missing CSS resource makes getResource return null, and toExternalForm then throws.
        rootPane.getStylesheets().add(getClass().getResource(csspath).toExternalForm());

        if (overlayNavigationMode) {
            applyOverlayNavigationTheme(newTheme);
            return;
        }

        // 根据主题设置标题栏背景色和文字颜色
        if (newTheme.equals("dark")) {
            // 暗色主题：蓝色背景 + 白色文字
            if (topBar != null) {
                // setStyle replaces the whole inline style, including any font family that was
                // merged into it earlier.
                topBar.setStyle("-fx-background-color: #76ADFF; -fx-padding: 0 10 0 10;");
            }
            titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-background-color: transparent; -fx-text-fill: white;");
        } else {
            // 亮色主题：蓝色背景 + 白色文字
            if (topBar != null) {
                topBar.setStyle("-fx-background-color: #4D59E8; -fx-padding: 0 10 0 10;");
            }
            titleLabel.setStyle("-fx-font-size: 18px; -fx-font-weight: bold; -fx-background-color: transparent; -fx-text-fill: white;");
        }
    }

    /**
     * Pins the bar to 48 pixels and switches the background, title colour and back icon between
     * the dark and the light pair.
     */
    private void applyOverlayNavigationTheme(String newTheme) {
        // 覆盖层顶部导航栏，按明暗模式切换颜色
        if (topBar == null || titleLabel == null) {
            return;
        }

        boolean dark = "dark".equals(newTheme);
        topBar.setPrefHeight(48);
        topBar.setMinHeight(48);
        topBar.setMaxHeight(48);
        topBar.setStyle("-fx-background-color: " + (dark ? "#333333" : "#f9f9f9") + "; -fx-padding: 0 10 0 10;");
        titleLabel.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-background-color: transparent; -fx-text-fill: "
                + (dark ? "#FFFFFF" : "#222222") + ";");
        if (overlayBackIcon != null) {
            overlayBackIcon.setFill(dark ? Color.web("#FFFFFF") : Color.web("#222222"));
        }
    }

    /**
     * 处理语言变更事件 - 强制更新字体和文本
     * 当用户切换语言时调用此方法
     */
    private void onLanguageChanged(String newLanguageCode) {
        Platform.runLater(() -> {
            // 重新应用文本和字体
            updateLocaleAndFont();
        });
    }

    /**
     * 强制刷新 profile 面板中的字体族，保证多语言字符能命中正确 fallback。
     */
    private void applyContactsPersonalProfileFontStackByLanguage() {
        if (rootPane == null) {
            return;
        }
        try {
            String langCode = resolveCurrentLanguageCode();
            String fontStack = FontManager.getFontStackForLanguage(langCode);
            forceFontOnNode(rootPane, fontStack);
            forceFontOnNode(topBar, fontStack);
            forceFontOnNode(titleLabel, fontStack);
            forceFontOnNode(rootPane.getCenter(), fontStack);
            forceFontOnNode(sendVBoxMsg, fontStack);
            forceFontOnNode(shareVcardVBox, fontStack);
            forceFontOnNode(voiceCallVBox, fontStack);
            forceFontOnNode(addNewFriendVBox, fontStack);
            forceFontOnNode(superFocusVBox, fontStack);
            forceFontOnNode(sendMsg, fontStack);
            forceFontOnNode(shareVcardLabel, fontStack);
            forceFontOnNode(voiceCallLabel, fontStack);
            forceFontOnNode(addNewFriendlbl, fontStack);
            forceFontOnNode(superFocusLabel, fontStack);
        } catch (Exception e) {
            logger.warn("[ContactsPersonalProfileFont] apply language font stack failed", e);
        }
    }

    /**
     * 给单个节点补充带后备链的字体族设置。
     */
    private void forceFontOnNode(Node node, String fontStack) {
        if (node == null) {
            return;
        }
        node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
        FontManager.applyFontFamilyToTextNodes(node, fontStack);
    }

    /**
     * Null gives an empty string; anything else is trimmed and lowercased with the root locale, so
     * " ZH-CN " becomes "zh-cn".
     */
    private String resolveCurrentLanguageCode() {
        String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
        if (langCode == null) {
            return "";
        }
        return langCode.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A refused interaction shows the blocked notice and opens nothing. On success, the overlay
     * window chain closes after the chat room opens. Exceptions are logged and not rethrown.
     */
    @FXML
    private void handleSendMsgClick(MouseEvent event) {
        try {
            if (!canInteractWithCurrentProfile("profile_send_msg")) {
                showAddFriendBlockedPrompt();
                return;
            }
            ChatBelieve.openChatRoom(roomId, roomName, isGroup, rightPane);
            closeOverlayPopupChainIfNeeded();
        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
    }

    /**
     * Needs a scene because the forward dialog is owned by the panel's window. The overlay chain
     * close is passed to the dialog as its callback, not run directly.
     */
    @FXML
    private void handleShareVcardClick(MouseEvent event) {
        if (rootPane == null || rootPane.getScene() == null) {
            return;
        }
        if (!canInteractWithCurrentProfile("profile_share_vcard")) {
            showAddFriendBlockedPrompt();
            return;
        }

        MessageBubble bubble = buildCurrentProfileVcardBubble();
        if (bubble == null) {
            return;
        }
        MessageForwardSupport.showForwardDialog(rootPane.getScene().getWindow(), bubble,
                this::closeOverlayPopupChainIfNeeded);
    }

    /**
     * The canAddFriend hint is null when there is no item. The call goes directly to
     * VoiceCallActionSupport, with a null source.
     */
    @FXML
    private void handleVoiceCallClick(MouseEvent event) {
        // 发起语音通话
        if (!canInteractWithCurrentProfile("profile_voice_call")) {
            showAddFriendBlockedPrompt();
            return;
        }
        Boolean canAddFriendHint = favoriteItem == null ? null : favoriteItem.isCanAddFriend();
        VoiceCallActionSupport.triggerVoiceCall(roomId, roomName, null, canAddFriendHint);
    }

    /**
     * The target and the desired state are read on the FX thread before the worker starts. The
     * result is applied in runLater to whatever favoriteItem holds when it arrives. The guard is
     * cleared before re-rendering, so the button comes back enabled. The daemon thread does not
     * keep the JVM alive.
     */
    @FXML
    private void handleSuperFocusClick(MouseEvent event) {
        if (favoriteItem == null || !superFocusInProgress.compareAndSet(false, true)) {
            return;
        }
        updateSuperFocusButtonState();
        String targetJid = resolveTargetJid(favoriteItem);
        boolean nextEnabled = !SuperInterestSupport.isSuperInterest(favoriteItem);
        Thread actionThread = new Thread(() -> {
            SuperInterestSupport.ToggleResult result = SuperInterestSupport.setSuperInterest(targetJid, nextEnabled);
            Platform.runLater(() -> {
                superFocusInProgress.set(false);
                if (result.success()) {
                    favoriteItem.setSuperInterest(result.enabled());
                    favoriteItem.setSuperInterestRankId(result.rank());
                    ContactsController cc = (ContactsController) BelieveManager.getChatManager().getContactsList();
                    if (cc != null) {
                        cc.updateContactItem(favoriteItem);
                    }
                    setContactsPersonalProfile();
                } else {
                    updateSuperFocusButtonState();
                }
                showSuperInterestResult(result);
            });
        }, "profile-super-interest-toggle");
        actionThread.setDaemon(true);
        actionThread.start();
    }

    /**
     * Closes this panel's stage and then each owning Stage in turn, stopping at the main stage, a
     * non-Stage owner, or no owner. Each owner is read before its stage is closed. Example: popup
     * owned by dialog owned by main closes popup, then dialog, then stops. A panel in the main
     * stage closes nothing.
     */
    private void closeOverlayPopupChainIfNeeded() {
        if (rootPane == null || rootPane.getScene() == null) {
            return;
        }
        Window window = rootPane.getScene().getWindow();
        if (!(window instanceof Stage stage)) {
            return;
        }
        Stage mainStage = BelieveManager.getSessionManager().getStageGlobal();
        Stage current = stage;
        while (current != null && current != mainStage) {
            Window owner = current.getOwner();
            current.close();
            if (owner instanceof Stage ownerStage) {
                current = ownerStage;
            } else {
                return;
            }
        }
    }
    // 更新右侧显示详情
    private void updateRightPane(ContactItem item) {
        if (rightPane == null) return;
        try {
                // 清空右侧面板，加载新控件
                rightPane.getChildren().clear();
                LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/contacts/ContactsPersonalProfilePanel.fxml"));
                Parent contactRoot = loader.load();

                contactController = loader.getController();
                rightPane.getChildren().add(contactRoot);
                StackPane.setMargin(contactRoot, new Insets(0, 4, 0, 4));
                BelieveManager.getSessionManager().setContanctRightRoot(contactRoot);
                if(contactController != null) {
                    contactController.setRightPane(rightPane);
                    contactController.setVCardItem(item);
                }
        } catch (Exception e) {
                LogSanitizer.logException(e);
                // On any failure the pane shows a fixed error label instead of staying empty.
                rightPane.getChildren().setAll(new Label("Unable to load the right panel"));
        }
    }

    /**
     * The guard and busy state are set before the early-exit checks, so every exit path resets
     * both. The worker refreshes the contact, falling back to the shown item, and rechecks the
     * policy with that contact's canAddFriend flag. The finally block always resets the guard; the
     * outer catch covers failures before the thread starts.
     */
    @FXML
    private void handleAddNewFriendClick(MouseEvent event) {
        try {
            if (!addFriendInProgress.compareAndSet(false, true)) {
                return;
            }
            setAddFriendButtonBusy(true);
            if (favoriteItem == null || StringUtils.isBlank(roomId)) {
                addFriendInProgress.set(false);
                setAddFriendButtonBusy(false);
                return;
            }
            Thread actionThread = new Thread(() -> {
                try {
                    // The user number falls back to the session username when the item has a blank
                    // userNO.
                    ContactItem target = ContactsUtils.completionContactItem(
                            roomId,
                            StringUtils.defaultIfBlank(favoriteItem.getUserNO(),
                                    BelieveManager.getSessionManager().getUsername())
                    );
                    if (target == null) {
                        target = favoriteItem;
                    }
                    String targetJid = resolveTargetJid(target);
                    boolean canAddFriend = target != null && target.isCanAddFriend();
                    boolean allowed = ContactInteractionPolicy.canInteract(targetJid, canAddFriend, "profile_add_friend");
                    if (allowed) {
                        ContactsUtils.addNewFriend(roomId);
                    } else {
                        showAddFriendBlockedPrompt();
                    }
                } catch (Exception ex) {
                    logger.warn("handleAddNewFriendClick failed roomId={}", roomId, ex);
                } finally {
                    addFriendInProgress.set(false);
                    setAddFriendButtonBusy(false);
                }
            }, "profile-add-friend-check");
            actionThread.setDaemon(true);
            actionThread.start();
        } catch (Exception ex) {
            addFriendInProgress.set(false);
            setAddFriendButtonBusy(false);
            LogSanitizer.logException(ex);
        }
    }

    /**
     * Has the same shape as ContactInteractionPolicy::canInteract, which is the default for
     * profileInteractionDecision.
     */
    @FunctionalInterface
    public interface ProfileInteractionDecision {
        boolean canInteract(String jid, boolean canAddFriend, String scene);
    }

    /**
     * Has the same shape as VoiceCallActionSupport::triggerVoiceCall, the default for
     * profileVoiceCallAction.
     */
    @FunctionalInterface
    public interface ProfileVoiceCallAction {
        void call(String jid, String displayName, String source, Boolean canAddFriend);
    }

    /**
     * Without an item the target falls back to roomId and canAddFriend is false. The scene tag is
     * passed to the policy as given.
     */
    private boolean canInteractWithCurrentProfile(String scene) {
        String targetJid = resolveTargetJid(favoriteItem);
        boolean canAddFriend = favoriteItem != null && favoriteItem.isCanAddFriend();
        return ContactInteractionPolicy.canInteract(targetJid, canAddFriend, scene);
    }

    /**
     * Order of choice: no item gives roomId, or "" when roomId is null; a parsed JID gives its
     * bare unescaped form, so "user@host/res" becomes "user@host"; otherwise the non-blank string
     * JID, then roomId. firstNonBlank returns null when both are blank.
     */
    private String resolveTargetJid(ContactItem target) {
        if (target == null) {
            return StringUtils.defaultString(roomId);
        }
        if (target.getJid() != null) {
            return target.getJid().asBareJid().asUnescapedString();
        }
        return StringUtils.firstNonBlank(target.getStrJid(), roomId);
    }

    /**
     * Returns null when there is no item or its JID is blank. The display name is the first
     * non-blank trimmed value of name, nickname, user number and JID. For example, a blank name, a
     * null nickname and user number "1001" give "1001". A null avatar path becomes an empty head
     * URL.
     */
    private MessageBubble buildCurrentProfileVcardBubble() {
        if (favoriteItem == null) {
            return null;
        }
        String targetJid = resolveTargetJid(favoriteItem);
        if (StringUtils.isBlank(targetJid)) {
            return null;
        }
        String displayName = StringUtils.firstNonBlank(
                StringUtils.trimToNull(favoriteItem.getName()),
                StringUtils.trimToNull(favoriteItem.getNickname()),
                StringUtils.trimToNull(favoriteItem.getUserNO()),
                targetJid);
        VcardMsgContent vcard = new VcardMsgContent();
        vcard.setJid(targetJid);
        vcard.setNickname(displayName);
        vcard.setHeadUrl(StringUtils.defaultString(favoriteItem.getAvatarPath()).trim());
        // The session JID becomes an empty string when absent, and the timestamp is the current
        // epoch milliseconds as text.
        return new MessageBubble(
                "",
                StringUtils.defaultString(BelieveManager.getSessionManager().getJID() == null ? null : BelieveManager.getSessionManager().getJID().asUnescapedString()),
                BelieveManager.getSessionManager().getUsername(),
                vcard.getHeadUrl(),
                String.valueOf(System.currentTimeMillis()),
                vcard,
                true
        );
    }

    /**
     * Runs through runLater, so the add-friend worker thread can call it. Busy-on and busy-off
     * posts run in posting order, so the button never stays stuck disabled.
     */
    private void setAddFriendButtonBusy(boolean busy) {
        Platform.runLater(() -> {
            if (addNewFriendVBox == null) return;
            addNewFriendVBox.setDisable(busy);
            addNewFriendVBox.setMouseTransparent(busy);
            addNewFriendVBox.setOpacity(busy ? 0.55 : 1.0);
        });
    }

    /**
     * Deferred with runLater, so worker threads can call it too. The notice is owned by the global
     * stage and sized 260 by 100.
     */
    private void showAddFriendBlockedPrompt() {
        Platform.runLater(() -> PromptBox.showNotification(
                BelieveManager.getSessionManager().getStageGlobal(),
                BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle"),
                BelieveManager.getI18nUtil().get("contact.action.blocked.contactService"),
                true,
                260,
                100
        ));
    }

    /**
     * Success maps to the set or cancel message. Failed toggles map to limit, not found, or a
     * generic failure, in that order. It is called on the FX thread from the toggle's runLater, so
     * it shows the notice directly.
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
                true,
                300,
                100
        );
    }

    public static String getUserFromJid(String jid) {
        if (jid == null) return null;
        int idx = jid.indexOf('@');
        return idx > 0 ? jid.substring(0, idx) : jid;
    }

}
