/*
 * Shows the signed-in user's profile in a settings panel and lets the user change the nickname and
 * avatar or open a QR card. At initialize the cached contact item is drawn at once. A background
 * vCard refresh, limited to one per JID every 30 seconds across all instances, then stores a fresh
 * item and redraws it on the FX thread. Avatar changes from a local file, from favorites or from
 * image generation go through uploadAvatarFile, and a restore goes through a reset call; both end
 * in applyAvatarUpdate, which updates the session, posts an event and re-renders. An event-bus
 * subscriber is registered while rootPane is in a scene and removed when it leaves.
 */
package com.zentaria.f914.settings.personalprofile;

import com.alibaba.fastjson.JSONObject;
import com.zentaria.f914.dynamictoken.service.DynamicTokenService;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.ImageGenerationDialogSupport;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.network.DynamicPortManager;
import com.zentaria.f914.network.NetworkSetting;
import com.zentaria.f914.personalcontacts.PersonalQrCodePanelController;
import com.zentaria.f914.util.AppEventBus;
import com.zentaria.f914.util.AttachmentDownloadHelper;
import com.zentaria.f914.util.AttachmentDownloadReportContext;
import com.zentaria.f914.util.AvatarSubscriber;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.PersonalProfileSubscriber;
import com.zentaria.f914.util.PersonalProfileUpdatedEvent;
import com.zentaria.f914.util.UIManager;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.util.tools.MD5Tool;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersonalProfilePanelController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(PersonalProfilePanelController.class);
    /**
     * Minimum gap between two refreshes for the same JID: 30000 ms, or 30 seconds, measured from
     * lastProfileRefreshStartedAt.
     */
    private static final long PROFILE_REFRESH_COOLDOWN_MS = 30000;
    /**
     * Both fields are static, so every panel instance shares one cooldown. They are read and
     * written only inside the synchronized reservePersonalProfileRefresh.
     */
    private static long lastProfileRefreshStartedAt = 0L;
    private static String lastProfileRefreshJid = "";

    @FXML
    private BorderPane rootPane;
    @FXML
    private ToggleButton toggleSwitch;
    @FXML
    private Label titleLabel, infoTitleLabel, nicknameLabel, avatarLabel, nicknameTip, genderLabel, locationLabel, serenvLabel,
            companyInfoLabel, companyLabel, bgLabel, deptLabel, positionLabel, roleLabel, hireDateLabel,
            seniorityLabel, costCodeLabel, tcLabel, phoneLabel, sipLabel;
    @FXML
    private Label nicknameValue, genderValue, locationValue,serenvironmentValue, companyValue,
            bgValue, deptValue, positionValue, roleValue, hireDateValue, seniorityValue,
            costCodeValue, tcValue, phoneValue, sipValue;
    @FXML
    private ImageView nicknameEditIcon;
    @FXML
    private ImageView avatarValue;
    @FXML
    private ImageView avatarIcon;
    @FXML
    private HBox avatarPanel;
    @FXML
    private HBox nicknamePanel;
    @FXML
    private VBox nicknameRow, genderRow, locationRow,serenvironmentRow, companyRow, bgRow, deptRow, positionRow, roleRow,
            hireDateRow, seniorityRow, costCodeRow, tcRow, phoneRow, sipRow;
    @FXML
    private ScrollPane scrollPane;
    @FXML
    private GridPane centerGrid;
    @FXML
    private Button bottomButton;
    /**
     * Built lazily on the first QR toggle. Once it is non-null, a QR card has existed, so profile
     * and avatar changes rebuild it to keep its nickname, avatar and token current.
     */
    private Popup personalQrCodePopup;
    /**
     * Latest panel node from setupQrCodePopup; togglePersonalQrCodePanel wraps it in qrContent
     * when showing.
     */
    private Node qrPane;
    private StackPane qrContent;
    /**
     * Non-null while a QR overlay has been opened and not yet closed through the toggle; a stage
     * that is no longer showing counts as closed.
     */
    private OverlayStage overlay;
    /**
     * Shared by the upload and restore paths, so only one avatar change runs at a time. It is set
     * before a background task starts and cleared in that task's success or failure handler, which
     * JavaFX runs on the FX thread.
     */
    private boolean isUploading = false;
    private boolean isQRCodeVisible = false;
    /**
     * Used only by generateQrUrl to produce the dynamic token in the QR link.
     */
    DynamicTokenService tokenService = new DynamicTokenService();
    private AvatarSubscriber avatarSubscriber;
    private PersonalProfileSubscriber personalProfileSubscriber;
    /**
     * Keeps the same subscriber from being registered on the event bus twice when both
     * setPersonalProfile and the scene listener try to register it.
     */
    private boolean personalProfileSubscriberRegistered;
    /**
     * Volatile because it is set on the FX thread and cleared inside the vCard callback, which may
     * run on another thread.
     */
    private volatile boolean personalProfileRefreshStarted = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        toggleSwitch.setVisible(false);
        titleLabel.setText(BelieveManager.getI18nUtil().get("personal.file"));
        nicknameEditIcon.setFitWidth(24);
        nicknameEditIcon.setFitHeight(24);
        avatarIcon.setFitWidth(24);
        avatarIcon.setFitHeight(24);
        // Draws the cached contact item synchronously, so the panel is filled before any network
        // result arrives.
        setPersonalProfile();
        installLifecycleHooks();
        // Deferred with runLater so the network refresh starts after initialize returns instead of
        // blocking FXML loading.
        Platform.runLater(this::refreshPersonalProfileAsync);
        // The switch is hidden above, but selecting it still calls refreshPersonalInformation.
        toggleSwitch.selectedProperty().addListener((obs, oldV, newV) -> {
            if (newV) {
                refreshPersonalInformation();
            }
        });
        bottomButton.setOnAction(event -> {
            togglePersonalQrCodePanel();
        });

        initAvatarClickListener();
        initNickNameClickListener();
        updateLocaleAndFont();
    }

    private void setupQrCodePopup() {
        // Each call creates a new Popup and a new QR panel and replaces qrPane, so a rebuild after
        // a profile change also produces a fresh URL and token from generateQrUrl.
        personalQrCodePopup = new Popup();

        // 2. 加載 QR code 面板
        ContactItem contactItem = ContactsUtils.getMyContactItem();
        String logoUrl = contactItem.getAvatarPath();
        String nickname = contactItem.getNickname();
        // Concatenation always yields at least " | ", so orgUnit is never empty here.
        String orgUnit = contactItem.getBg() + " | " + contactItem.getBu();
        if (orgUnit == null || orgUnit.isEmpty()) {
            orgUnit = "";
        }

        Node qrPane = PersonalQrCodePanelController.createPanel(logoUrl, nickname, orgUnit, generateQrUrl(), 260, 820);

        this.qrPane = qrPane;

        // 4. 设置到 Popup
        personalQrCodePopup.getContent().add(qrPane);
        personalQrCodePopup.setAutoHide(true);

    }

    private void togglePersonalQrCodePanel() {

        // The panel is shown unless its overlay is still open, so a panel closed by a click
        // beside it or by ESC shows again on the next call.
        isQRCodeVisible = overlay == null || !overlay.getStage().isShowing();
        if (personalQrCodePopup == null) {
            setupQrCodePopup();
        }
        if (personalQrCodePopup == null || rootPane == null || bottomButton == null) {
            logger.info("personalQrCodePopup or rootPane or bottomButton is null!");
            return;
        }

        // 计算面板位置（右下角）
        Window window = rootPane.getScene().getWindow();
        double popupWidth = 420.0;
        // The overlay is 420 wide and as tall as the owning window.
        double popupHeight = ((Stage)window).getHeight();

        if (isQRCodeVisible) {
            double x = window.getX() + rootPane.getWidth() - popupWidth;
            double y = window.getY() + bottomButton.localToScene(0, 0).getY() - popupHeight;

            // A fresh StackPane is used on every open. A node can have only one parent, so the
            // closing branch detaches qrContent from rootPane and, when the popup is showing, also
            // detaches qrPane from qrContent.
            qrContent = new StackPane();
            qrContent.getChildren().add(qrPane);
            StackPane.setAlignment(qrContent, Pos.CENTER_RIGHT);
            this.rootPane.getChildren().add(qrContent);

            // The overlay is what makes the panel visible; its showing state decides the next
            // toggle's direction.
            overlay = new OverlayStage(((Stage)window), qrContent, popupWidth,popupHeight);
            overlay.show();

        } else {
            if (personalQrCodePopup != null && personalQrCodePopup.isShowing()) {
                personalQrCodePopup.hide();
                this.rootPane.getChildren().remove(qrContent);
                qrContent.getChildren().remove(qrPane);
            }
            if (overlay != null) {
                // Dropping the reference after closing makes the next toggle compute
                // isQRCodeVisible as true.
                overlay.closeWithAnimation();
                this.rootPane.getChildren().remove(qrContent);
                overlay = null;
            }
        }
    }

    public void setPersonalProfile() {
        // Elapsed time is logged in milliseconds by dividing the nanosecond difference by
        // 1_000_000.
        long startedAt = System.nanoTime();
        final ContactItem item = ContactsUtils.getMyContactItem();
        applyPersonalProfile(item);
        // During initialize rootPane usually has no scene yet. In that case registration is left
        // to the scene listener from installLifecycleHooks, which fires once the panel is
        // attached.
        if (isPanelAttached()) {
            registerPersonalProfileSubscriberIfNeeded();
        }

        logger.info("[profile_self] local apply done elapsedMs={} nickname={}",
                (System.nanoTime() - startedAt) / 1_000_000,
                safeNickname(item));
    }

    private void refreshPersonalProfileAsync() {
        // Two gates apply. The instance flag stops overlapping refreshes from this panel, and the
        // static cooldown stops repeats from any panel for the same JID within 30 seconds.
        if (personalProfileRefreshStarted) {
            return;
        }
        final String selfJid = BelieveManager.getSessionManager().getStrUserBareJid();
        final String cachedNickname = safeNickname(BelieveManager.getSessionManager().getMyContactItem());
        if (StringUtils.isBlank(selfJid)) {
            logger.warn("[profile_self] async refresh skipped because selfJid is blank");
            return;
        }
        // Example: a refresh for a JID starts at t=0 s, so another panel asking at t=10 s is
        // refused, while one asking at t=31 s, or for a different JID, goes ahead.
        if (!reservePersonalProfileRefresh(selfJid)) {
            logger.debug("[profile_self] async refresh skipped because recent refresh is still fresh");
            return;
        }
        personalProfileRefreshStarted = true;
        logger.info("[profile_self] async refresh start selfJid={} cachedNickname={}", selfJid, cachedNickname);
        try {
            // The callback receives the fresh vCard data and turns it into a ContactItem for this
            // JID and the session username.
            BelieveAPI.refreshVCardAsync(selfJid, BelieveManager.getSessionManager().getSsoAccessToken(), fresh -> {
                ContactItem refreshed = ContactsUtils.buildContactItem(
                        selfJid,
                        BelieveManager.getSessionManager().getUsername(),
                        fresh
                );
                // A built item is stamped with the current time and stored as the session's own
                // contact. When building fails, the cached item is reloaded and read back instead,
                // so refreshed may still be the old data.
                if (refreshed != null) {
                    refreshed.setLastUpdateTime(System.currentTimeMillis());
                    BelieveManager.getSessionManager().setMyContactItem(refreshed);
                } else {
                    ContactsUtils.refreshMyContactItem();
                    refreshed = ContactsUtils.getMyContactItem();
                }
                try {
                    logger.info("[profile_self] async refresh done selfJid={} cachedNickname={} refreshedNickname={}",
                            selfJid,
                            cachedNickname,
                            safeNickname(refreshed));
                    // The callback runs off the FX thread; the redraw goes to it.
                    ContactItem shown = refreshed;
                    Platform.runLater(() -> {
                        // The panel may have left its scene while the request ran; the redraw is
                        // skipped then. The QR card is rebuilt only if one was built before.
                        if (isPanelAttached()) {
                            applyPersonalProfile(shown);
                            if (personalQrCodePopup != null) {
                                setupQrCodePopup();
                            }
                        }
                    });
                    BelieveManager.enableSipFeatureForCurrentUserIfEligible("personal-profile-refresh", true);
                } finally {
                    // The flag is cleared in finally even when logging or scheduling throws, so
                    // later refreshes are not blocked forever; the queued redraw may still be
                    // pending at that moment.
                    personalProfileRefreshStarted = false;
                }
            }, false);
        } catch (Exception ex) {
            // This catch only sees exceptions thrown while issuing the request. The flag is reset,
            // but the cooldown reserved above still blocks another try for the same JID for 30
            // seconds.
            logger.warn("[profile_self] async refresh failed selfJid={}", selfJid, ex);
            personalProfileRefreshStarted = false;
        }
    }

    private static synchronized boolean reservePersonalProfileRefresh(String selfJid) {
        long now = System.currentTimeMillis();
        // JIDs are compared case-insensitively, so the same account in another letter case does
        // not bypass the cooldown.
        if (StringUtils.equalsIgnoreCase(lastProfileRefreshJid, selfJid)
                && now - lastProfileRefreshStartedAt < PROFILE_REFRESH_COOLDOWN_MS) {
            return false;
        }
        // A null JID is stored as an empty string.
        lastProfileRefreshJid = StringUtils.defaultString(selfJid);
        lastProfileRefreshStartedAt = now;
        return true;
    }

    private boolean isPanelAttached() {
        return rootPane != null && rootPane.getScene() != null;
    }

    /**
     * Must run on the FX thread because it writes to labels and image views. A null item leaves
     * every field as it was.
     */
    private void applyPersonalProfile(ContactItem item) {
        if (item == null) {
            logger.warn("[profile_self] apply skipped because contact item is null");
            return;
        }
        nicknameValue.setText(item.getNickname());
        ContactsUtils.loadMyIconInto(avatarValue);
        // 36×36 clip with arc 14 gives the avatar rounded corners. A new clip is made on every
        // call because a clip node cannot be shared.
        Rectangle clip = new Rectangle(36, 36);
        clip.setArcWidth(14);
        clip.setArcHeight(14);
        avatarValue.setClip(clip);
        genderValue.setText(item.getGender());
        locationValue.setText(item.getLocation());
        companyValue.setText(item.getCompany());
        bgValue.setText(item.getSubOrg());
        positionValue.setText(item.getPosition());
        roleValue.setText(item.getCLASS());
        costCodeValue.setText(item.getCostcode());
        hireDateValue.setText(item.getHireDate());
        serenvironmentValue.setText(resolveCurrentServerLabel());
        SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String year = "";
        Date date = new Date();

        // A blank hire date leaves the seniority label with whatever text it already had.
        if (item.getHireDate() != null && !item.getHireDate().isEmpty()) {
            try {
                // Slashes are turned into dashes so both separators parse with the yyyy-MM-dd
                // pattern.
                String newDate = item.getHireDate().replaceAll("/", "-");

                Date mydate = myFormatter.parse(newDate);

                // Whole elapsed days plus one, so the hire day itself counts. Example: after 547
                // full days, day = 548, 548 / 365 ≈ 1.501, formatted as "1.5".
                long day = (date.getTime() - mydate.getTime()) / (24 * 60 * 60 * 1000) + 1;
                year = new DecimalFormat("0.0").format((float) day / 365);
            } catch (ParseException e) {
                LogSanitizer.logException(e);
            }
            if (year != null && !year.isEmpty()) {
                seniorityValue.setText(year);
            }
        }
        // The department is shown as bg and bu joined by a dash.
        String orgUnit = item.getBg() + "-" + item.getBu();
        if (orgUnit == null || orgUnit.isEmpty()) {
            orgUnit = "";
        }
        deptValue.setText(orgUnit);
        phoneValue.setText(item.getMobile());
        sipValue.setText(item.getSip_num());

        // 只显示有内容的字段，其余自动消失
        Platform.runLater(() -> {
            List<VBox> rows = Arrays.asList(
                    nicknameRow, genderRow, locationRow, serenvironmentRow, companyRow, bgRow,
                    positionRow, roleRow, hireDateRow, seniorityRow, costCodeRow,
                    tcRow, deptRow, phoneRow, sipRow
            );
            List<Label> values = Arrays.asList(
                    nicknameValue, genderValue, locationValue, serenvironmentValue, companyValue, bgValue,
                    positionValue, roleValue, hireDateValue, seniorityValue, costCodeValue,
                    tcValue, deptValue, phoneValue, sipValue
            );
            for (int i = 0; i < rows.size(); i++) {
                Label val = values.get(i);
                VBox row = rows.get(i);
                // A blank value hides its row. Being unmanaged means the row takes no layout
                // space, and removing it from centerGrid drops it from the grid entirely.
                if (val.getText() == null || val.getText().trim().isEmpty()) {
                    row.setManaged(false);
                    row.setVisible(false);
                    // 并且从centerGrid移除
                    if (row.getParent() == centerGrid) {
                        centerGrid.getChildren().remove(row);
                    }
                } else {
                    // A null parent means an earlier pass removed the row. It is appended back to
                    // the end of centerGrid's children before being shown.
                    if (row.getParent() == null) {
                        centerGrid.getChildren().add(row);
                    }
                    row.setManaged(true);
                    row.setVisible(true);
                }
            }
        });
    }

    private void registerPersonalProfileSubscriberIfNeeded() {
        // The subscriber is created once and bound to avatarValue and nicknameValue, so bus events
        // update those nodes directly.
        if (personalProfileSubscriber == null) {
            personalProfileSubscriber = new PersonalProfileSubscriber(avatarValue, nicknameValue);
        }
        if (!personalProfileSubscriberRegistered) {
            AppEventBus.get().register(personalProfileSubscriber);
            personalProfileSubscriberRegistered = true;
        }
    }

    private void installLifecycleHooks() {
            // Registration follows scene attachment: registered on every new scene and
            // unregistered when the panel is removed. This keeps the bus from pushing updates into
            // a detached panel.
            rootPane.sceneProperty().addListener((obs, oldScene, newScene) -> {
                if (newScene == null) {
                    unregisterPersonalProfileSubscriber();
                } else {
                    registerPersonalProfileSubscriberIfNeeded();
                }
            });
    }

    private void unregisterPersonalProfileSubscriber() {
        // The subscriber object is kept after unregistering, so re-attaching registers the same
        // instance again.
        if (personalProfileSubscriberRegistered && personalProfileSubscriber != null) {
            AppEventBus.get().unregister(personalProfileSubscriber);
            personalProfileSubscriberRegistered = false;
        }
    }

    private String safeNickname(ContactItem item) {
        // Returns "" for a null item or a null nickname, so log lines never print "null".
        return item == null ? "" : StringUtils.defaultString(item.getNickname());
    }

    private String generateQrUrl() {
        String civetID_domain = "";
        String civetID = "";
        String token = "";
        try {
            // Bare JID, username and a dynamic token are each passed through MD5Tool.encryption
            // with the ConfigSetJni key.
            civetID_domain = MD5Tool.encryption(BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString(), ConfigSetJni.getKEY());
            civetID = MD5Tool.encryption(BelieveManager.getSessionManager().getUsername(), ConfigSetJni.getKEY());
            token = MD5Tool.encryption(tokenService.getCivetDynamicTokenNum(tokenService.getCivetDynamicTokenSecret()), ConfigSetJni.getKEY());

        } catch (Exception ex) {
            LogSanitizer.logException(ex);
        }
        // The three values are appended to the configured QR base URL as query parameters exactly
        // as returned.
        String QrUrl = ConfigSetJni.getQrCodeUrl() + "?civetID_domain=" + civetID_domain + "&civetID=" + civetID + "&token=" + token;
        return QrUrl;
    }

    public void refreshPersonalInformation() {
        final int row = 0;
    }

    private void initAvatarClickListener() {
        //点击头像时弹出头像选择框
        avatarPanel.setCursor(Cursor.HAND);
        EventHandler<MouseEvent> uploadHandler = event -> showAvatarSourceDialog();
        avatarPanel.setOnMouseClicked(uploadHandler);
    }

    private void showAvatarSourceDialog() {
        // While an upload or restore is running, the dialog does not open at all.
        if (isUploading) {
            return;
        }

        Window owner = avatarPanel != null && avatarPanel.getScene() != null
                ? avatarPanel.getScene().getWindow()
                : null;
        // Modal only to the panel's window when one exists; otherwise the dialog opens unowned and
        // non-modal.
        Stage dialog = new Stage(StageStyle.TRANSPARENT);
        if (owner != null) {
            dialog.initOwner(owner);
            dialog.initModality(Modality.WINDOW_MODAL);
        }
        dialog.setResizable(false);
        dialog.setTitle(i18n("my.head.title", "個人頭像"));

        StackPane shell = new StackPane();
        shell.getStyleClass().add("avatar-source-dialog-shell");

        VBox card = new VBox(14);
        card.getStyleClass().add("avatar-source-dialog-card");

        Label title = new Label(i18n("my.head.title", "個人頭像"));
        title.getStyleClass().add("avatar-source-dialog-title");
        Button closeButton = new Button("\u00D7");
        closeButton.getStyleClass().add("avatar-source-close-button");
        closeButton.setOnAction(event -> dialog.close());

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);
        HBox header = new HBox(10, title, spacer, closeButton);
        header.setAlignment(Pos.CENTER_LEFT);

        HBox intro = new HBox(12);
        intro.getStyleClass().add("avatar-source-intro");
        intro.setAlignment(Pos.CENTER_LEFT);
        intro.getChildren().addAll(createAvatarPreview(), createAvatarSourceIntroText());

        // Every option closes the dialog before running its action, so the chooser, picker or
        // confirm window opens with this dialog already gone.
        Button localOption = createAvatarSourceOption(
                i18n("personal.avatar.fromLocal", "從本機選擇"),
                createAvatarSourceIcon("M5 20h14v-2H5v2zM19 9h-4V3H9v6H5l7 7 7-7z"),
                () -> {
                    dialog.close();
                    handleLocalAvatarUpload();
                });
        Button favoritesOption = createAvatarSourceOption(
                i18n("personal.avatar.fromFavorites", "從收藏選擇"),
                createAvatarSourceIcon("M12 20.1l-1.45-1.32C5.4 14.1 2 11 2 7.2 2 4.1 4.4 2 7.4 2c1.7 0 3.35.8 4.6 2.05C13.25 2.8 14.9 2 16.6 2c3 0 5.4 2.1 5.4 5.2 0 3.8-3.4 6.9-8.55 11.58L12 20.1z"),
                () -> {
                    dialog.close();
                    openAvatarFavoritePicker();
                });
        Button generateOption = createAvatarSourceOption(
                i18n("message.imageGeneration.title", "圖片生成"),
                createAvatarSourceIcon("M19 3l1.25 2.75L23 7l-2.75 1.25L19 11l-1.25-2.75L15 7l2.75-1.25L19 3zM9 4l2.1 4.9L16 11l-4.9 2.1L9 18l-2.1-4.9L2 11l4.9-2.1L9 4zM19 14l.95 2.05L22 17l-2.05.95L19 20l-.95-2.05L16 17l2.05-.95L19 14z"),
                () -> {
                    dialog.close();
                    openAvatarImageGeneration();
                });
        Button exportOption = createAvatarSourceOption(
                i18n("personal.avatar.export", "儲存圖片至電腦"),
                createAvatarSourceIcon("M5 20h14v-2H5v2zm7-18l-5 5h3v7h4V7h3l-5-5z"),
                () -> {
                    dialog.close();
                    exportCurrentAvatar();
                });
        Button restoreOption = createAvatarSourceOption(
                i18n("personal.avatar.restoreDefault", "恢復預設頭像"),
                createAvatarSourceIcon("M12 4V1L8 5l4 4V6c3.31 0 6 2.69 6 6a6 6 0 0 1-10.24 4.24l-1.42 1.42A8 8 0 1 0 12 4z"),
                () -> {
                    dialog.close();
                    restoreDefaultAvatar();
                });

        VBox options = new VBox(8, localOption, favoritesOption, generateOption, exportOption, restoreOption);
        ScrollPane optionsScroll = new ScrollPane(options);
        optionsScroll.getStyleClass().add("avatar-source-options-scroll");
        optionsScroll.setFitToWidth(true);
        optionsScroll.setHbarPolicy(ScrollPane.ScrollBarPolicy.NEVER);

        card.getChildren().addAll(header, intro, optionsScroll);
        shell.getChildren().add(card);

        // The transparent scene fill combined with the TRANSPARENT stage style leaves only the
        // CSS-styled card visible.
        Scene scene = new Scene(shell, 440, 530);
        scene.setFill(Color.TRANSPARENT);
        // The stylesheet follows the session style mode. A missing resource returns null and is
        // skipped, so the dialog then shows without its CSS.
        java.net.URL stylesheet = getClass().getResource(
                "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode())
                        ? "/settings/personalprofile/PersonalProfilePanel-dark.css"
                        : "/settings/personalprofile/PersonalProfilePanel.css");
        if (stylesheet != null) {
            scene.getStylesheets().add(stylesheet.toExternalForm());
        }
        dialog.setScene(scene);
        dialog.show();
        // Positioning happens after show, because the dialog's size is known only then. Example:
        // owner at (100,50), 800×600, dialog 440×530 gives x = 100 + 180 = 280 and y = 50 + 35 =
        // 85; a dialog larger than the owner is pinned to the owner's top-left corner by Math.max.
        if (owner != null) {
            dialog.setX(owner.getX() + Math.max(0, (owner.getWidth() - dialog.getWidth()) / 2));
            dialog.setY(owner.getY() + Math.max(0, (owner.getHeight() - dialog.getHeight()) / 2));
        }
    }

    private StackPane createAvatarPreview() {
        ImageView preview = new ImageView();
        // The preview takes a one-time copy of the current avatar image and does not follow later
        // changes. With no image it tries the session's default head icon, and a failure there
        // leaves the preview empty.
        Image image = avatarValue == null ? null : avatarValue.getImage();
        if (image != null) {
            preview.setImage(image);
        } else {
            try {
                preview.setImage(new Image(BelieveManager.getSessionManager().getDefaultHeadICon()));
            } catch (Exception ex) {
                logger.debug("[PersonalProfile] default avatar preview unavailable", ex);
            }
        }
        preview.setFitWidth(52);
        preview.setFitHeight(52);
        preview.setPreserveRatio(true);
        preview.setSmooth(true);

        // Arc equal to the 52 size turns the clip into a circle.
        Rectangle clip = new Rectangle(52, 52);
        clip.setArcWidth(52);
        clip.setArcHeight(52);
        preview.setClip(clip);

        StackPane holder = new StackPane(preview);
        holder.getStyleClass().add("avatar-source-preview");
        return holder;
    }

    private VBox createAvatarSourceIntroText() {
        Label prompt = new Label(i18n("personal.avatar.source.prompt", "選擇頭像來源"));
        prompt.getStyleClass().add("avatar-source-prompt");
        // Shows the nickname label's text, or the session username when that text is blank or the
        // label is missing.
        String displayName = StringUtils.defaultIfBlank(
                nicknameValue == null ? null : nicknameValue.getText(),
                BelieveManager.getSessionManager().getUsername());
        Label hint = new Label(displayName);
        hint.getStyleClass().add("avatar-source-hint");
        return new VBox(3, prompt, hint);
    }

    private Button createAvatarSourceOption(String text, Node icon, Runnable action) {
        Label label = new Label(text);
        label.getStyleClass().add("avatar-source-option-title");
        // Wrapping plus a zero minimum width let a long translated title wrap instead of pushing
        // the chevron off the row.
        label.setWrapText(true);
        label.setMinWidth(0);
        HBox.setHgrow(label, Priority.ALWAYS);

        Label chevron = new Label("\u203A");
        chevron.getStyleClass().add("avatar-source-option-chevron");

        HBox row = new HBox(12, icon, label, chevron);
        row.setAlignment(Pos.CENTER_LEFT);

        Button option = new Button();
        option.setGraphic(row);
        option.setMaxWidth(Double.MAX_VALUE);
        // Mnemonic parsing is off so underscores in translated text are shown literally rather
        // than read as shortcut markers.
        option.setMnemonicParsing(false);
        option.getStyleClass().add("avatar-source-option");
        option.setOnAction(event -> action.run());
        return option;
    }

    private StackPane createAvatarSourceIcon(String svgPath) {
        SVGPath icon = new SVGPath();
        icon.setContent(svgPath);
        // Every option icon uses the same fixed fill and is scaled to 72 percent inside a styled
        // holder.
        icon.setFill(Color.web("#4D59E8"));
        icon.setScaleX(0.72);
        icon.setScaleY(0.72);

        StackPane holder = new StackPane(icon);
        holder.getStyleClass().add("avatar-source-option-icon");
        return holder;
    }

    private void handleLocalAvatarUpload() {
        chooseAvatarImage("personal.avatar.fromLocal", "從本機選擇");
    }

    private void chooseAvatarImage(String titleKey, String fallbackTitle) {
        // The guard is repeated here because the chooser can be reached while an upload started
        // elsewhere is still running.
        if (isUploading) {
            return;
        }
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(i18n(titleKey, fallbackTitle));
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(
                        i18n("personal.avatar.imageFiles", "圖片檔案"),
                        "*.jpg", "*.jpeg", "*.png", "*.gif", "*.webp"));

        Window window = avatarPanel != null && avatarPanel.getScene() != null
                ? avatarPanel.getScene().getWindow()
                : null;
        // Cancelling the chooser returns null, and nothing happens.
        File selectedFile = fileChooser.showOpenDialog(window);
        if (selectedFile != null) {
            uploadAvatarFile(selectedFile);
        }
    }

    private void openAvatarFavoritePicker() {
        Stage ownerStage = resolveAvatarOwnerStage();
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        // The picker hands the chosen file to uploadAvatarFile, so favorites use the same
        // validation and upload path as local files.
        new AvatarFavoritePickerDialog(ownerStage, darkMode, this::uploadAvatarFile).show();
    }

    private void openAvatarImageGeneration() {
        Window window = avatarPanel != null && avatarPanel.getScene() != null
                ? avatarPanel.getScene().getWindow()
                : null;
        Stage ownerStage = window instanceof Stage ? (Stage) window : null;
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        logger.info("[BelieveTrace][ImageGeneration][Avatar] open");
        // The generated file may arrive on any thread. The upload is moved onto the FX thread
        // because it reads and sets isUploading and shows toasts.
        ImageGenerationDialogSupport dialogSupport = new ImageGenerationDialogSupport(ownerStage, darkMode, file -> {
            Runnable action = () -> uploadAvatarFile(file);
            if (Platform.isFxApplicationThread()) {
                action.run();
            } else {
                Platform.runLater(action);
            }
        });
        dialogSupport.show("");
    }

    private void uploadAvatarFile(File imageFile) {
        if (isUploading) {
            return;
        }
        // A missing file, a directory or a null argument only shows the validation toast; no
        // upload starts and isUploading stays false.
        if (imageFile == null || !imageFile.exists() || !imageFile.isFile()) {
            UIManager.toast(BelieveManager.getI18nUtil().get("validate.fail"));
            return;
        }

        isUploading = true;
        final String filePath = imageFile.getAbsolutePath();
        Task<JSONObject> uploadTask = new Task<JSONObject>() {
            @Override
            protected JSONObject call() throws Exception {
                // Runs on the worker thread. A blank response or unparsable JSON is thrown so it
                // reaches the failure handler instead of the success handler.
                String uploadResult = BelieveAPI.uploadAccountImg(filePath);
                if (StringUtils.isBlank(uploadResult)) {
                    throw new IllegalStateException("uploadAccountImg returned empty response");
                }
                JSONObject jsonObject = JSONObject.parseObject(uploadResult);
                if (jsonObject == null) {
                    throw new IllegalStateException("uploadAccountImg returned invalid json");
                }
                return jsonObject;
            }
        };

        uploadTask.setOnSucceeded(event -> {
            try {
                JSONObject jsonObject = uploadTask.getValue();
                JSONObject results = jsonObject == null ? null : jsonObject.getJSONObject("results");
                int resultCode = jsonObject == null ? -1 : jsonObject.getIntValue("resultCode");
                // Success requires resultCode 200, a non-empty results object and a non-blank
                // imgUrl. Any other combination shows the failure toast and leaves the avatar
                // unchanged.
                if (resultCode == 200 && results != null && !results.isEmpty()) {
                    String imgUrl = results.getString("imgUrl");
                    if (StringUtils.isBlank(imgUrl)) {
                        UIManager.toast(BelieveManager.getI18nUtil().get("validate.fail"));
                        return;
                    }

                    String newHeadImg = normalizeAvatarUrl(imgUrl);
                    logger.info("[PROFILE_TRACE][upload] stage=upload_success selfJid={} imgUrl={} newHeadImg={}",
                            BelieveManager.getSessionManager().getStrUserBareJid(),
                            imgUrl,
                            newHeadImg);
                    // The URL is normalized before it is logged and passed on; applyAvatarUpdate
                    // normalizes it again.
                    applyAvatarUpdate(newHeadImg, "upload");
                } else {
                    UIManager.toast(BelieveManager.getI18nUtil().get("validate.fail"));
                }
            } finally {
                // Cleared in finally so a throwing applyAvatarUpdate cannot leave avatar changes
                // blocked.
                isUploading = false;
            }
        });

        uploadTask.setOnFailed(event -> {
            logger.error("上傳頭像失敗", uploadTask.getException());
            UIManager.toast(BelieveManager.getI18nUtil().get("validate.fail"));
            isUploading = false;
        });

        Thread t = new Thread(uploadTask, "personal-avatar-upload");
        // Daemon thread, so a running upload does not keep the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private void exportCurrentAvatar() {
        ContactItem self = ContactsUtils.getMyContactItem();
        // Falls back to the session's default head icon when there is no contact item or its
        // avatar path is blank.
        String avatarPath = self == null ? "" : self.getAvatarPath();
        if (StringUtils.isBlank(avatarPath)) {
            avatarPath = BelieveManager.getSessionManager().getDefaultHeadICon();
        }

        String avatarUrl = normalizeAvatarUrl(avatarPath);
        if (StringUtils.isBlank(avatarUrl)) {
            UIManager.toast(i18n("personal.avatar.exportFailed", "頭像儲存失敗"));
            return;
        }

        String username = BelieveManager.getSessionManager().getUsername();
        // Downloads the normalized URL into the default download directory under a name derived
        // from the username and the URL.
        AttachmentDownloadHelper.downloadToDefaultDirectory(
                avatarUrl,
                AvatarProfileSupport.preferredAvatarExportName(username, avatarUrl),
                AttachmentDownloadReportContext.forPersonalProfile(username),
                resolveAvatarOwnerStage());
    }

    private void restoreDefaultAvatar() {
        if (isUploading) {
            return;
        }

        Stage ownerStage = resolveAvatarOwnerStage();
        boolean darkMode = "dark".equalsIgnoreCase(BelieveManager.getSessionManager().getStyleMode());
        // The dialog's return value decides whether the reset runs; declining leaves everything
        // unchanged.
        boolean confirmed = DialogUtils.showConfirmDialog(
                i18n("personal.avatar.restoreDefault", "恢復預設頭像"),
                i18n("personal.avatar.restoreConfirm", "是否恢復預設頭像？"),
                i18n("okButtonType", "確定"),
                i18n("cancelButton", "取消"),
                null,
                darkMode,
                ownerStage);
        if (!confirmed) {
            return;
        }

        isUploading = true;
        final String username = BelieveManager.getSessionManager().getUsername();
        Task<String> restoreTask = new Task<String>() {
            @Override
            protected String call() {
                // The reset result is normalized on the worker thread. A blank URL throws, which
                // routes to the failure toast instead of applying an empty avatar.
                String restoredAvatarUrl = normalizeAvatarUrl(BelieveAPI.resetAccountImg(username));
                if (StringUtils.isBlank(restoredAvatarUrl)) {
                    throw new IllegalStateException("resetAccountImg returned an empty image URL");
                }
                return restoredAvatarUrl;
            }
        };
        restoreTask.setOnSucceeded(event -> {
            try {
                // The success toast shows only after applyAvatarUpdate returns; if it throws,
                // finally still clears isUploading.
                applyAvatarUpdate(restoreTask.getValue(), "restore");
                UIManager.toast(i18n("personal.avatar.restoreSuccess", "已恢復預設頭像"));
            } finally {
                isUploading = false;
            }
        });
        restoreTask.setOnFailed(event -> {
            logger.error("restore default avatar failed", restoreTask.getException());
            UIManager.toast(i18n("personal.avatar.restoreFailed", "恢復預設頭像失敗"));
            isUploading = false;
        });
        Thread thread = new Thread(restoreTask, "personal-avatar-restore");
        thread.setDaemon(true);
        thread.start();
    }

    private void applyAvatarUpdate(String avatarUrl, String source) {
        // Shared end point for upload and restore. The session is updated first, then a profile
        // warm-up is requested, then the event is posted and avatar views are refreshed, and
        // finally this panel and any QR card redraw. A blank URL throws before anything changes.
        String normalizedUrl = normalizeAvatarUrl(avatarUrl);
        if (StringUtils.isBlank(normalizedUrl)) {
            throw new IllegalArgumentException("avatar URL is required");
        }
        BelieveManager.getSessionManager().updateMyProfileLocal(null, normalizedUrl);
        BelieveManager.getSessionManager().warmupPersonProfileAsync(BelieveManager.getSessionManager().getStrUserBareJid());
        logger.info("[PROFILE_TRACE][{}] stage=post_event selfJid={} avatarPath={}",
                source,
                BelieveManager.getSessionManager().getStrUserBareJid(),
                ContactsUtils.getMyContactItem() == null ? null : ContactsUtils.getMyContactItem().getAvatarPath());
        AppEventBus.get().post(PersonalProfileUpdatedEvent.forAvatar(normalizedUrl));
        ChatChannelUtils.refreshCurrentUserAvatarViews();
        setPersonalProfile();
        if (personalQrCodePopup != null) {
            setupQrCodePopup();
        }
    }

    private static String normalizeAvatarUrl(String avatarPath) {
        // Delegates to AvatarProfileSupport with the media URL from ConfigSetJni. Callers treat a
        // blank result as failure.
        return AvatarProfileSupport.normalizeAvatarUrl(avatarPath, ConfigSetJni.getMediaURl());
    }

    private Stage resolveAvatarOwnerStage() {
        Window window = avatarPanel != null && avatarPanel.getScene() != null
                ? avatarPanel.getScene().getWindow()
                : null;
        // Null when the panel is not in a scene or its window is not a Stage; the dialogs opened
        // with it then have no owner.
        return window instanceof Stage ? (Stage) window : null;
    }

    private String i18n(String key, String fallback) {
        String text = BelieveManager.getI18nUtil().get(key);
        // A blank translation, or one equal to its own key, is treated as missing. Example: if
        // "personal.avatar.export" comes back unchanged, "儲存圖片至電腦" is used instead.
        if (StringUtils.isBlank(text) || StringUtils.equals(text, key)) {
            return fallback;
        }
        return text;
    }

    private void initNickNameClickListener() {
        //点击昵称时弹出昵称编辑框
        nicknamePanel.setCursor(Cursor.HAND);
        nicknamePanel.setOnMouseClicked(event -> {
            handleChangeNickName();
        });
    }

    /**
     * Opens the nickname editor as an application-modal, transparent window preloaded with the
     * current nickname and theme. Theme falls back to "light" when the session has no style mode.
     */
    private void handleChangeNickName() {
        try {
            // 加载PersonalProfileEditPanel的FXML
            LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
                    PersonalProfileEditPanelController.class.getResource("/settings/personalprofile/PersonalProfileEditPanel.fxml")
            );

            BorderPane editPane = loader.load();
            PersonalProfileEditPanelController editController = loader.getController();
            editController.setTfName(nicknameValue.getText());
            String currentTheme = BelieveManager.getSessionManager().getStyleMode();
            if (currentTheme == null) {
                currentTheme = "light";
            }

            editController.applyTheme(currentTheme);

            // 创建模态窗口（Stage）
            Stage dialogStage = new Stage();
            dialogStage.setTitle(BelieveManager.getI18nUtil().get("edit") + BelieveManager.getI18nUtil().get("nick.name"));  // 自定义标题
            dialogStage.initModality(Modality.APPLICATION_MODAL);
            dialogStage.initStyle(StageStyle.TRANSPARENT);
            editController.setDialogStage(dialogStage);

            // 设置事件处理器
            PersonalProfileEditHandler handler = new PersonalProfileEditHandler(
                    editController,
                    () -> { // 关闭回调
                        setPersonalProfile();
                        // qrPane, unlike the popup, is set only once a QR panel was built.
                        if (qrPane != null) {
                            setupQrCodePopup();
                        }
                    }
            );

            // 绑定按钮事件
            editController.getBtnConfirm().setOnAction(handler);
            editController.getBackButton().setOnAction(handler);
            editController.getBtnCancel().setOnAction(handler);

            // 显示模态窗口
            Scene scene = new Scene(editPane);
            scene.setFill(Color.TRANSPARENT);
            dialogStage.setScene(scene);
            dialogStage.sizeToScene();
            dialogStage.setMinWidth(360);
            dialogStage.setMinHeight(300);
            // Each time the edit pane's layout bounds change, the stage is resized to fit, with a
            // floor of 360×300.
            editPane.layoutBoundsProperty().addListener((obs, oldBounds, newBounds) -> dialogStage.sizeToScene());
            dialogStage.centerOnScreen();
            dialogStage.show();

        } catch (IOException e) {
            LogSanitizer.logException(e);
        }
    }

    /**
     * Rewrites every caption from the current locale. The server environment value is recomputed
     * too, because its display name depends on the API language.
     */
    public void updateLocaleAndFont() {
        titleLabel.setText(BelieveManager.getI18nUtil().get("personal.file"));
        infoTitleLabel.setText(BelieveManager.getI18nUtil().get("personal.information"));
        nicknameLabel.setText(BelieveManager.getI18nUtil().get("nick.name"));
        avatarLabel.setText(BelieveManager.getI18nUtil().get("my.head.title"));
        nicknameTip.setText(BelieveManager.getI18nUtil().get("nickname.tip"));
        genderLabel.setText(BelieveManager.getI18nUtil().get("friend.user.sex"));
        locationLabel.setText(BelieveManager.getI18nUtil().get("location"));
        serenvLabel.setText(BelieveManager.getI18nUtil().get("server.environment"));
        companyInfoLabel.setText(BelieveManager.getI18nUtil().get("company.information"));
        companyLabel.setText(BelieveManager.getI18nUtil().get("company"));
        bgLabel.setText(BelieveManager.getI18nUtil().get("friend.suborg"));
        deptLabel.setText(BelieveManager.getI18nUtil().get("department"));
        positionLabel.setText(BelieveManager.getI18nUtil().get("emp.job"));
        roleLabel.setText(BelieveManager.getI18nUtil().get("friend.classNme"));
        hireDateLabel.setText(BelieveManager.getI18nUtil().get("employed.date"));
        seniorityLabel.setText(BelieveManager.getI18nUtil().get("emp.seniority"));
        costCodeLabel.setText(BelieveManager.getI18nUtil().get("friend.user.cost.code"));
        tcLabel.setText(BelieveManager.getI18nUtil().get("friend.user.grade.depart"));
        phoneLabel.setText(BelieveManager.getI18nUtil().get("phone.no"));
        sipLabel.setText(BelieveManager.getI18nUtil().get("friendinfo.sipnum"));
        bottomButton.setText(BelieveManager.getI18nUtil().get("display.personal.barcode"));
        serenvironmentValue.setText(resolveCurrentServerLabel());
    }

    private String resolveCurrentServerLabel() {
        int curServerIndex = BelieveManager.getSessionManager().getCurServerIndex();
        String apiLanguage = BelieveManager.getSessionManager().getCurApiLanguage();
        String currentEnvironmentId = DynamicPortManager.resolveCurrentRegionId();
        // A display name from the dynamic region settings wins when present and non-blank.
        NetworkSetting setting = DynamicPortManager.getSettingForEnvId(currentEnvironmentId);
        if (setting != null) {
            String dynamicLabel = setting.displayNameForLanguage(apiLanguage);
            if (StringUtils.isNotBlank(dynamicLabel)) {
                return dynamicLabel;
            }
        }
        // Otherwise the name comes from the comma-separated "servers" resource, indexed by the
        // session's server index. An empty resource yields one blank entry, which trims to an
        // empty result.
        String strServers = StringUtils.defaultString(BelieveManager.getI18nUtil().get("servers"));
        List<String> serverNames = new ArrayList<>(Arrays.asList(strServers.split(",")));
        String serverEnv = StringUtils.defaultString(BelieveManager.getSessionManager().getServerEnv());
        // "ITE" is appended when the environment is ite and the list lacks it. Example: "A,B" with
        // index 2 and env ite gives [A, B, ITE] and returns "ITE".
        if ("ite".equalsIgnoreCase(serverEnv) && !serverNames.contains("ITE")) {
            serverNames.add("ITE");
        }

        if (serverNames.isEmpty()) {
            logger.warn("[profile_self] no server names configured, curServerIndex={}", curServerIndex);
            return "";
        }

        // An index outside the list falls back to the first name rather than throwing.
        if (curServerIndex < 0 || curServerIndex >= serverNames.size()) {
            logger.warn("[profile_self] server index out of range, curServerIndex={} serverCount={}, fallback=0",
                    curServerIndex,
                    serverNames.size());
            curServerIndex = 0;
        }

        return StringUtils.trimToEmpty(serverNames.get(curServerIndex));
    }


}
