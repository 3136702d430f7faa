/*
 * Builds and drives the settings panel for a group room or a one-to-one chat. FXML loading calls
 * initialize, which wires the listeners. The caller then calls loadData, which sets roomId and
 * reads the pin, notification, name, announcement and member-limit state from local DAOs. For a
 * group room, members are fetched on a background Task and rendered in batches into a collapsible
 * GridPane followed by add and remove tiles. Each edit action (rename, limit, announcement,
 * nickname, pin, notify, kick) opens a modal dialog or overlay and runs its network or DB work off
 * the FX thread. It then writes back to the local cache and refreshes the grid, the chat title or
 * the chat list. Shared state includes roomId, isOwner, membersExpanded, darkMode and the static
 * GroupMemberManager.members list, which the grid is rebuilt from on every refresh.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.chat.ChatGroup;
import com.zentaria.f914.chat.ChatPersist;
import com.zentaria.f914.chat.ChatPresence;
import com.zentaria.f914.contacts.ContactsPersonalProfilePanelController;
import com.zentaria.f914.dao.ChatChannelDAO;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.dao.VCardInfoDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.manager.RosterBelieve;
import com.zentaria.f914.models.ChatChannel;
import com.zentaria.f914.models.CivetRosterItem;
import com.zentaria.f914.models.ContactItem;
import com.zentaria.f914.models.GroupMemberAdd;
import com.zentaria.f914.models.GroupMemberManager;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.models.MessageBubble;
import com.zentaria.f914.models.VCardInfo;
import com.zentaria.f914.qrcode.QRCodeController;
import com.zentaria.f914.util.BelieveAPI;
import com.zentaria.f914.util.ChatChannelUtils;
import com.zentaria.f914.util.ChatHeadUtils;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.DialogUtils;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.GroupAnnouncementSupport;
import com.zentaria.f914.util.GroupTitleUtils;
import com.zentaria.f914.util.LanguageSettingsEventBus;
import com.zentaria.f914.util.LoadingDialog;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;
import com.zentaria.f914.util.MucNicknameUtils;
import com.zentaria.f914.util.OverlayStage;
import com.zentaria.f914.util.ThemeEventBus;
import com.zentaria.f914.util.TimestampConverter;
import com.zentaria.f914.util.VipStatus;
import com.zentaria.f914.util.WindowConfig;
import com.zentaria.f914.util.tools.ConfigSetJni;
import com.zentaria.f914.util.tools.MD5Tool;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONObject;
import org.jxmpp.jid.impl.JidCreate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Settings controller registered as a ChatGroupSetting and WindowConfig; title() supplies the
 * window caption, and every group action below reads the roomId set by loadData.
 */
public class ChatRoomGroupSettingController implements ChatGroupSetting, WindowConfig {
	private static final Logger logger = LoggerFactory.getLogger(ChatRoomGroupSettingController.class);
	/**
	 * Number of member cards built per FX pulse in appendMemberBatch; for example, 45 members
	 * render as 20, 20 and 5 across three queued runs.
	 */
	private static final int MEMBER_RENDER_BATCH_SIZE = 20;
	/**
	 * Height clamp for the announcement summary: the label is sized to three text lines and
	 * clipped beyond that.
	 */
	private static final int ANNOUNCEMENT_SUMMARY_MAX_LINES = 3;
	/**
	 * Rows shown while collapsed; multiplied by the resolved column count to get the collapse
	 * threshold.
	 */
	private static final int MAX_VISIBLE_MEMBER_ROWS = 3;
	/**
	 * Rows the scroll pane is sized to when expanded; any further rows are reached by scrolling.
	 */
	private static final int MAX_EXPANDED_VISIBLE_MEMBER_ROWS = 5;
	/**
	 * Candidate member limits offered in the limit dialog, filtered to values above the current
	 * member count.
	 */
	private static final int[] GROUP_MAX_LIMIT_OPTIONS = new int[] { 100, 150, 200 };
	/**
	 * Card height feeds both the tile size and the scroll pane height; for example, three rows
	 * give 3*94 + 2*12 + 16 = 322 px.
	 */
	private static final double MEMBER_CARD_HEIGHT = 94;
	/**
	 * Card width drives the column fit in resolveMemberColumnCount as well as every tile's fixed
	 * width.
	 */
	private static final double MEMBER_CARD_WIDTH = 72;
	private static final double MEMBER_NAME_WIDTH = 64;
	private static final double MEMBER_NAME_HEIGHT = 36;
	private static final double MEMBER_GRID_VGAP = 12;
	private static final double MEMBER_GRID_EXTRA_PADDING = 16;
	private static final double MEMBER_PANE_MIN_HEIGHT = 140;
	private static final double RESERVED_LOWER_SETTINGS_HEIGHT = 476;
	private static final double MEMBER_AVATAR_SIZE = 49;
	/**
	 * The crown image is drawn at 49 * 1.32, about 64.7 px, then clipped back to the 49 px rounded
	 * avatar square.
	 */
	private static final double OWNER_CROWN_SCALE = 1.32;

	@FXML
	private GridPane memberGrid;
	@FXML
	private ScrollPane memberScrollPane;
	@FXML
	private ScrollPane settingsScrollPane;
	@FXML
	private Label memberExpandLabel;
	@FXML
	private Button themeToggleButton;
	@FXML
	private Label chatroomNameLabel;
	/** 目前主題狀態：true=dark、false=light（用於 chatroomGroupSetting-*.css 切換） */
	private boolean darkMode = false;
	/**
	 * Flipped by the remove tile; while true, each non-owner card carries a red X badge that kicks
	 * that member.
	 */
	private boolean removeMode = false;
	/**
	 * Upper bound of the column search, and the fallback when no width is known yet.
	 */
	private static final int MAX_COLUMNS = 4;
	/**
	 * 目前群組設定畫面的 roomId（用來抓成員/查群資料/送群組設定請求） * 後續所有群組操作都會用到
	 * roomId，是群聊功能的關鍵資料。
	 */
	private String roomId = "";
	/**
	 * Set true only when a member with owner affiliation matches our own bare JID, or for a
	 * one-to-one chat; it gates the remove tile, announcement editing and limit editing.
	 */
	private boolean isOwner = false;
	private StackPane rightPane;
	/**
	 * Raised before each child dialog or overlay opens and cleared from its hide handler or
	 * failure path.
	 */
	private boolean isChildDialogOpen = false;
	/**
	 * compareAndSet guard so that only one member profile overlay can be opening or open at a
	 * time; every exit path of openMemberProfile resets it.
	 */
	private final AtomicBoolean memberProfileOpening = new AtomicBoolean(false);
	/**
	 * Scene that already carries the Esc filter, so the runLater path and the scene listener in
	 * initialize don't both add one.
	 */
	private Scene escBoundScene;

	@FXML
	private Label groupSetting, updateGroupName, groupMax, groupMaxValue, groupMaxChevron;
	@FXML
	private Label announcementLabel;
	@FXML
	private Label announcementValueLabel;
	@FXML
	private Label myShowName, exitLabel;
	@FXML
	private Label myShowNameVal;
	@FXML
	private Label chatroomQrCode;
	@FXML
	private Label searchHistoryLabel;
	@FXML
	private Label collectionLabel;
	@FXML
	private Label pinLabel;
	@FXML
	private Label reportLabel;
	@FXML
	private ToggleButton pinToggle;
	@FXML
	private Label notifyLabel;
	@FXML
	private ToggleButton notifyToggle;
	@FXML
	private HBox groupMaxRow;
	@FXML
	private HBox announcementRow;
	/**
	 * Set while initPinToggleState changes the toggle from stored data, so the listener doesn't
	 * write that value back to the DB.
	 */
	private boolean suppressPinToggleEvents = false;
	private boolean suppressNotifyToggleEvents = false;
	/**
	 * When present, takes precedence over the open chat room controller for showing the
	 * notification state.
	 */
	private Consumer<Boolean> notificationStateListener;
	/**
	 * Reset to collapsed by loadData, and by updateMemberExpandLabel whenever the member count no
	 * longer needs a toggle.
	 */
	private boolean membersExpanded = false;
	/**
	 * Last column count used for rendering; -1 forces the first comparison to differ, and only a
	 * change in columns triggers a re-render.
	 */
	private int lastResolvedMemberColumns = -1;

	/**
	 * Stored pane handed on to the member profile panel and the add-member controller.
	 */
	public void setRightPane(StackPane rightPane) {
		this.rightPane = rightPane;
	}

	@FXML
	public void initialize() {
		LanguageSettingsEventBus.addListener(this::onLanguageChanged);
		Platform.runLater(() -> {
			setLanguage();
			refreshMyShowNameDisplay();
			configureAnnouncementSummaryLabel();
			refreshAnnouncementValue();
			refreshGroupMaxDisplay();
			refreshAnnouncementEditState();
			refreshGroupMaxEditState();

			// The scene may still be null here; the sceneProperty listener below handles later
			// attachment, and bindSceneHandlers skips a scene it already bound.
			Scene scene = memberGrid.getScene();
			if (scene != null) {
				bindSceneHandlers(scene);
				applySceneTheme(scene);
			}
		});

		memberGrid.sceneProperty().addListener((obs, oldScene, newScene) -> {
			if (newScene != null) {
				bindSceneHandlers(newScene);
				applySceneTheme(newScene);
			}
		});

		// Each user flip of the pin toggle is persisted in the background; programmatic changes
		// made while loading are skipped by the suppress flag.
		pinToggle.selectedProperty().addListener((obs, oldValue, newValue) -> {
			if (suppressPinToggleEvents) {
				return;
			}
			applyGroupPinSetting(newValue);
		});
		notifyToggle.selectedProperty().addListener((obs, oldValue, newValue) -> {
			if (suppressNotifyToggleEvents) {
				return;
			}
			applyGroupNotificationSetting(newValue);
		});
		// Installed after the toggles; both helpers return early when their scroll panes weren't
		// injected.
		setupMemberScrollHandoff();
		setupMemberGridResponsiveLayout();
	}

	/**
	 * 成員區塊上下滾到底後，自動把滾動交給下方設定列表。
	 */
	private void setupMemberScrollHandoff() {
		if (memberScrollPane == null || settingsScrollPane == null) {
			return;
		}
		memberScrollPane.addEventFilter(ScrollEvent.SCROLL, scrollEvent -> {
			// Deltas below 0.01 are ignored so trackpad jitter never hands scrolling over.
			if (scrollEvent == null || Math.abs(scrollEvent.getDeltaY()) < 0.01) {
				return;
			}
			boolean scrollDown = scrollEvent.getDeltaY() < 0;
			// Small tolerances treat values within 0.0001 of 0 or 1 as the ends, absorbing
			// floating-point error.
			boolean atTop = memberScrollPane.getVvalue() <= 0.0001;
			boolean atBottom = memberScrollPane.getVvalue() >= 0.9999;
			if ((scrollDown && atBottom) || (!scrollDown && atTop)) {
				nudgeScrollPaneByDelta(settingsScrollPane, scrollEvent.getDeltaY());
				scrollEvent.consume();
			}
		});
	}

	/**
	 * Reuses an existing Rectangle clip instead of replacing it. The size listeners keep the clip
	 * equal to the label bounds, so text past the three-line height stays hidden as the label
	 * resizes.
	 */
	private void configureAnnouncementSummaryLabel() {
		if (announcementValueLabel == null) {
			return;
		}
		Rectangle clip = (announcementValueLabel.getClip() instanceof Rectangle)
				? (Rectangle) announcementValueLabel.getClip()
				: new Rectangle();
		announcementValueLabel.setClip(clip);
		announcementValueLabel.widthProperty().addListener((obs, oldWidth, newWidth) -> updateAnnouncementSummaryClip());
		announcementValueLabel.heightProperty()
				.addListener((obs, oldHeight, newHeight) -> updateAnnouncementSummaryClip());
		updateAnnouncementSummaryClip();
	}

	/**
	 * Re-lays the grid only when the viewport width changes by at least 0.5 px and that change
	 * alters the column count. The refresh is queued with runLater so the grid isn't rebuilt
	 * inside the current layout pass.
	 */
	private void setupMemberGridResponsiveLayout() {
		if (memberScrollPane == null) {
			return;
		}
		memberScrollPane.viewportBoundsProperty().addListener((obs, oldBounds, newBounds) -> {
			double oldWidth = oldBounds == null ? -1 : oldBounds.getWidth();
			double newWidth = newBounds == null ? -1 : newBounds.getWidth();
			if (Math.abs(newWidth - oldWidth) < 0.5) {
				return;
			}
			int resolvedColumns = resolveMemberColumnCount();
			if (resolvedColumns == lastResolvedMemberColumns) {
				return;
			}
			lastResolvedMemberColumns = resolvedColumns;
			Platform.runLater(this::refreshGrid);
		});
	}

	/**
	 * Converts a pixel delta into a vvalue step: content 1000 px with a 600 px viewport leaves 400
	 * px scrollable, so deltaY -40 adds 0.1. The result is clamped to 0..1, and nothing moves when
	 * the content fits within 1 px.
	 */
	private void nudgeScrollPaneByDelta(ScrollPane targetScrollPane, double deltaY) {
		if (targetScrollPane == null || targetScrollPane.getContent() == null) {
			return;
		}
		Bounds viewport = targetScrollPane.getViewportBounds();
		Bounds contentBounds = targetScrollPane.getContent().getBoundsInLocal();
		double scrollableHeight = contentBounds.getHeight() - viewport.getHeight();
		if (scrollableHeight <= 1) {
			return;
		}
		double deltaV = -deltaY / scrollableHeight;
		double nextV = Math.max(0.0, Math.min(1.0, targetScrollPane.getVvalue() + deltaV));
		targetScrollPane.setVvalue(nextV);
	}

	/**
	 * Esc anywhere in the scene closes the settings window through navigateBack; consuming the
	 * event keeps other handlers from also reacting to it.
	 */
	private void bindSceneHandlers(Scene scene) {
		if (scene == null || scene == escBoundScene) {
			return;
		}
		escBoundScene = scene;
		scene.addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> {
			if (keyEvent.getCode() == KeyCode.ESCAPE) {
				keyEvent.consume();
				navigateBack();
			}
		});
	}

	/**
	 * Drops any earlier chatroomGroupSetting-* sheet so re-applying doesn't stack themes. Any
	 * style mode other than "light" is treated as dark, and darkMode records which one was chosen
	 * for child dialogs.
	 */
	private void applySceneTheme(Scene scene) {
		if (scene == null) {
			return;
		}
		scene.getStylesheets().removeIf(css -> css.contains("chatroomGroupSetting-"));
		if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
			darkMode = false;
			scene.getStylesheets()
					.add(getClass().getResource("/messages/chatroomGroupSetting-light.css").toExternalForm());
		} else {
			darkMode = true;
			scene.getStylesheets().add(getClass().getResource("/messages/chatroomGroupSetting-dark.css").toExternalForm());
		}
	}

	@Override
	public String title() {
		return BelieveManager.getI18nUtil().get("message.chatroomGroup.setting");
	}

	/**
	 * Labels that can be absent from the FXML are null-checked. The announcement and report texts
	 * go through localized() so a missing key still shows the given fallback. It ends by
	 * refreshing the nickname row and the font stack for the new language.
	 */
	private void setLanguage() {
		groupSetting.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.setting"));
		updateGroupName.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.updateName"));
		groupMax.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.groupMax"));
		if (announcementLabel != null) {
			announcementLabel.setText(localized("message.chatroomGroup.announcement", "群公告"));
		}
		myShowName.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.myShowName"));
		chatroomQrCode.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.chatroomQrCode"));
		if (searchHistoryLabel != null) {
			searchHistoryLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.searchHistory"));
		}
		if (collectionLabel != null) {
			collectionLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.collection"));
		}
		if (pinLabel != null) {
			pinLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.pin"));
		}
		if (notifyLabel != null) {
			notifyLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.notify"));
		}
		if (reportLabel != null) {
			reportLabel.setText(localized("message.chatroom.report.entry", "檢舉"));
		}
		updateMemberExpandLabel();
		exitLabel.setText(BelieveManager.getI18nUtil().get("message.chatroomGroup.exitLabel"));
		refreshMyShowNameDisplay();
		applyChatRoomGroupSettingFontStackByLanguage();
	}

	@FXML
	private void handleOpenReport() {
		if (StringUtils.isBlank(roomId) || memberGrid == null || memberGrid.getScene() == null) {
			return;
		}
		try {
			LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/messages/ChatReportReason.fxml"));
			Parent reportRoot = loader.load();
			ChatReportReasonController controller = loader.getController();
			controller.loadData(roomId);
			OverlayStage overlay = new OverlayStage(
					(Stage) memberGrid.getScene().getWindow(),
					reportRoot,
					400,
					memberGrid.getScene().getWindow().getHeight());
			controller.setOverlayStage(overlay);
			overlay.setBackAction(controller::navigateBack);
			overlay.show();
		} catch (Exception ex) {
			logger.error("open group report overlay failed roomId={}", roomId, ex);
		}
	}

	/**
	 * 建立單一成員卡片（頭像＋名字），作為成員資料與 GridPane UI 之間的橋樑。
	 */
	private GroupMemberAdd buildMemberNode(String jid, String name, boolean isOwner, String imagePath) {
		// For our own JID, the current contact's avatar path replaces the one stored on the member
		// row.
		String effectiveImagePath = resolveMemberAvatarPath(jid, imagePath);
		// 1. 先顯示預設頭像，避免開群設定卡在檔案 I/O 或加密解碼上。
		// 2. 成員頭像在群設定列表可能數量很多，若每位都同步讀檔，滑鼠游標會被 UI thread 卡住。
		Image placeholder = BelieveManager.getSessionManager().getDefaultAvatarImage();
		ImageView imageView = new ImageView(placeholder);
		imageView.setFitWidth(MEMBER_AVATAR_SIZE);
		imageView.setFitHeight(MEMBER_AVATAR_SIZE);
		imageView.setPreserveRatio(true);
		imageView.setSmooth(true);
		// 成員頭像需可點擊進個人頁；每個 memberNode 都綁自己的 jid，
		// 確保不同成員點擊時會開到正確聯絡人。
		imageView.setCursor(Cursor.HAND);
		// Only the primary button opens the profile; consuming the click keeps it from reaching
		// the card underneath.
		imageView.setOnMouseClicked(mouseEvent -> {
			if (mouseEvent.getButton() != MouseButton.PRIMARY) {
				return;
			}
			openMemberProfile(jid);
			mouseEvent.consume();
		});

		// 設定頭像圓角
		Rectangle clip = new Rectangle(MEMBER_AVATAR_SIZE, MEMBER_AVATAR_SIZE);
		clip.setArcWidth(14);
		clip.setArcHeight(14);
		imageView.setClip(clip);

		// 顯示成員名稱
		Label nameLabel = new Label(name);
		nameLabel.getStyleClass().add("member-name");
		nameLabel.setWrapText(true);
		nameLabel.setTextAlignment(TextAlignment.CENTER);
		nameLabel.setAlignment(Pos.TOP_CENTER);
		nameLabel.setMaxWidth(MEMBER_NAME_WIDTH);
		nameLabel.setPrefWidth(MEMBER_NAME_WIDTH);
		nameLabel.setMinWidth(MEMBER_NAME_WIDTH);
		nameLabel.setMinHeight(MEMBER_NAME_HEIGHT);
		nameLabel.setPrefHeight(MEMBER_NAME_HEIGHT);
		nameLabel.setMaxHeight(MEMBER_NAME_HEIGHT);
		nameLabel.setTextOverrun(OverrunStyle.CLIP);

		StackPane avatarPane = new StackPane(imageView);
		avatarPane.getStyleClass().add("member-avatar-wrap");

		// The crown is unmanaged and mouse-transparent, so it neither enlarges the card nor blocks
		// avatar clicks.
		if (isOwner) {
			ImageView ownerCrown = new ImageView(
					new Image(getClass().getResourceAsStream("/images/groupchat_admin_crown.png")));
			double crownSize = MEMBER_AVATAR_SIZE * OWNER_CROWN_SCALE;
			ownerCrown.setFitWidth(crownSize);
			ownerCrown.setFitHeight(crownSize);
			ownerCrown.setPreserveRatio(true);
			ownerCrown.setMouseTransparent(true);
			ownerCrown.setManaged(false);
			ownerCrown.getStyleClass().add("owner-crown-icon");
			Rectangle crownClip = new Rectangle(MEMBER_AVATAR_SIZE, MEMBER_AVATAR_SIZE);
			crownClip.setArcWidth(14);
			crownClip.setArcHeight(14);
			ownerCrown.setClip(crownClip);
			// 皇冠疊在頭像上，微調邊距讓它貼齊頭像邊緣。
			StackPane.setAlignment(ownerCrown, Pos.CENTER);
			StackPane.setMargin(ownerCrown, new Insets(-2, -2, 0, 0));
			avatarPane.getChildren().add(ownerCrown);
		}

		VBox memberBox = new VBox(4, avatarPane);
		memberBox.setAlignment(Pos.TOP_CENTER);
		memberBox.getStyleClass().add("member-card-box");
		StackPane stack = new StackPane(memberBox);
		stack.getStyleClass().add("member-card");
		StackPane.setAlignment(memberBox, Pos.TOP_CENTER);
		stack.setMinWidth(MEMBER_CARD_WIDTH);
		stack.setPrefWidth(MEMBER_CARD_WIDTH);
		stack.setMaxWidth(MEMBER_CARD_WIDTH);
		stack.setMinHeight(MEMBER_CARD_HEIGHT);
		stack.setPrefHeight(MEMBER_CARD_HEIGHT);
		stack.setMaxHeight(MEMBER_CARD_HEIGHT);
		// Added after the avatar wrap so the VBox order is avatar first, then name.
		memberBox.getChildren().add(nameLabel);

		// 3. 真正的頭像路徑解碼與快取讀取放到背景，完成後再替換 ImageView 圖片。
		loadMemberAvatarAsync(imageView, jid, effectiveImagePath);
		return new GroupMemberAdd(jid, name, isOwner, stack);
	}

	/**
	 * 點群成員頭像後，開啟個人頁覆蓋面板。
	 * 1. 僅使用目前群設定成員卡片綁定的 jid 打開對應成員資料。
	 * 2. 同一時間只允許開啟一個個人頁，避免多個 overlay 疊在聊天區上。
	 * 3. overlay 關閉時釋放面板與主題監聽。
	 */
	private void openMemberProfile(String memberJid) {
		String normalizedJid = StringUtils.trimToEmpty(memberJid);
		if (StringUtils.isBlank(normalizedJid)) {
			return;
		}
		int slashIndex = normalizedJid.indexOf('/');
		if (slashIndex > 0) {
			normalizedJid = normalizedJid.substring(0, slashIndex);
		}
		// A second click while a profile is opening or shown returns here without doing anything.
		if (!memberProfileOpening.compareAndSet(false, true)) {
			return;
		}
		isChildDialogOpen = true;
		String profileJid = normalizedJid;
		String userNO = BelieveManager.getSessionManager().getUsername();
		Thread thread = new Thread(() -> {
			// A null lookup result ends the attempt silently; an unactivated contact shows a toast
			// instead of the panel.
			ContactItem contact = ContactsUtils.completionContactItem(profileJid, userNO);
			if (contact == null) {
				memberProfileOpening.set(false);
				isChildDialogOpen = false;
				return;
			}
			if (!ContactsUtils.isContactActivated(contact)) {
				Platform.runLater(ContactsUtils::showUnactivatedUserToast);
				memberProfileOpening.set(false);
				isChildDialogOpen = false;
				return;
			}
			Platform.runLater(() -> {
				try {
					LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
							ContactsPersonalProfilePanelController.class.getResource("/contacts/ContactsPersonalProfilePanel.fxml"));
					BorderPane panel = loader.load();
					ContactsPersonalProfilePanelController profileController = loader.getController();
					profileController.setAutoRefreshVCard(true);
					// When the profile panel refreshes its vCard, the member grid is reloaded so a
					// changed name or avatar shows up here as well.
					profileController.setProfileRefreshedListener(freshItem -> refreshMembersAfterProfileRefresh(profileJid));
					profileController.setVCardItem(contact);
					profileController.setRightPane(rightPane);
					OverlayStage overlay = new OverlayStage(
							(Stage) memberGrid.getScene().getWindow(),
							panel,
							400,
							memberGrid.getScene().getWindow().getHeight());
					profileController.enableOverlayBackButton(() -> overlay.closeWithAnimation());
					overlay.setBackAction(profileController::triggerOverlayBack);
					overlay.show();
					// Both stylesheets are chosen from the current style mode and swapped again by
					// a theme listener; that listener is removed when the overlay hides.
					String initialMode = BelieveManager.getSessionManager().getStyleMode();
					String panelCss = "/contacts/"
							+ ("dark".equals(initialMode) ? "ContactsPersonalProfilePanel-dark.css" : "ContactsPersonalProfilePanel.css");
					overlay.getStage().getScene().getStylesheets().setAll(
							getClass().getResource("/mainwindows/" + ("dark".equals(initialMode) ? "MainWindows-dark.css" : "MainWindows.css")).toExternalForm(),
							getClass().getResource(panelCss).toExternalForm());
					ThemeEventBus.ThemeListener overlayThemeListener = newTheme -> {
						String newPanelCss = "/contacts/"
								+ ("dark".equals(newTheme) ? "ContactsPersonalProfilePanel-dark.css" : "ContactsPersonalProfilePanel.css");
						overlay.getStage().getScene().getStylesheets().setAll(
								getClass().getResource("/mainwindows/" + ("dark".equals(newTheme) ? "MainWindows-dark.css" : "MainWindows.css")).toExternalForm(),
								getClass().getResource(newPanelCss).toExternalForm());
					};
					ThemeEventBus.addListener(overlayThemeListener);
					// The hide handler is the only place the guard is released after a successful
					// open; it also disposes the panel.
					overlay.getStage().setOnHidden(windowEvent -> {
						profileController.disposeProfilePanel("overlay_hidden");
						ThemeEventBus.removeListener(overlayThemeListener);
						memberProfileOpening.set(false);
						isChildDialogOpen = false;
					});
				} catch (Exception ex) {
					logger.warn("openMemberProfile failed jid={}", profileJid, ex);
					memberProfileOpening.set(false);
					isChildDialogOpen = false;
				}
			});
		}, "group-member-profile-open");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * profile refresh 完成後做一次即時成員列表 refresh。
	 * 1. profile 子面板刷新完成時會 callback 這裡，直接 reload 群成員。
	 * 2. 只有 roomId 有效時才重查成員，避免空狀態下 SQL 噪音。
	 * 3. 延後到 FX thread 執行，確保 UI 集合更新安全。
	 */
	private void refreshMembersAfterProfileRefresh(String refreshedJid) {
		// The reload is skipped when the settings window is no longer showing; on a SQL error the
		// current in-memory list is re-laid instead.
		if (StringUtils.isBlank(roomId)) {
			return;
		}
		Runnable refreshTask = () -> {
			if (!isGroupSettingVisibleForAsyncUpdate()) {
				logger.info("[PROFILE_TRACE][group_setting] stage=members_refresh_skip roomId={} refreshedJid={} reason=panel_not_visible",
						roomId, refreshedJid);
				return;
			}
			try {
				// Reconciles stored membership removals before reading, the same step the loadData
				// task performs.
				ChatPersist.reconcileStoredMembershipRemovalNotifies(roomId);
				List<MUCItemMember> members = MUCItemMemberDAO.findByRoomJid(roomId);
				renderMembersIncrementally(toMemberEntries(members));
				logger.info("[PROFILE_TRACE][group_setting] stage=members_refreshed roomId={} refreshedJid={}",
						roomId, refreshedJid);
			} catch (SQLException ex) {
				logger.warn("refresh members after profile refresh failed roomId={} jid={}", roomId, refreshedJid, ex);
				refreshGrid();
			}
		};
		if (Platform.isFxApplicationThread()) {
			refreshTask.run();
		} else {
			Platform.runLater(refreshTask);
		}
	}

	/**
	 * False when the grid is detached from any scene. When the window isn't a Stage its visibility
	 * can't be read, so the method answers true; otherwise it reports whether the Stage is
	 * showing.
	 */
	private boolean isGroupSettingVisibleForAsyncUpdate() {
		if (memberGrid == null || memberGrid.getScene() == null) {
			return false;
		}
		Stage window = memberGrid.getScene().getWindow() instanceof Stage
				? (Stage) memberGrid.getScene().getWindow()
				: null;
		return window == null || window.isShowing();
	}

	/**
	 * 根據群組 ID 載入成員資料，渲染成員清單顯示於 UI 中，並產生各成員的 GroupMemberAdd(成員節點 包含 jid + UI)。
	 * 流程：準備資料 → 開 Task 查詢 → 更新記憶體清單 → 重畫畫面
	 */
	public void loadData(String roomId) {
		try {
			GroupMemberManager.members.clear();
			membersExpanded = false;
			this.roomId = roomId;
			initPinToggleState();
			initNotificationToggleState();
			refreshChatroomNameLabel();
			refreshMyShowNameDisplay();
			refreshAnnouncementValue();
			refreshGroupMaxDisplay();
			refreshAnnouncementEditState();
			refreshGroupMaxEditState();

			// The "@conference" substring is the test used throughout this class to tell a group
			// room from a one-to-one chat.
			if (roomId.contains("@conference")) {
				// 群聊：背景查本地 DB 的 MUCItemMember
				Task<List<MUCItemMember>> task = new Task<>() {
					@Override
					protected List<MUCItemMember> call() throws Exception {
						ChatPersist.reconcileStoredMembershipRemovalNotifies(roomId);
						return MUCItemMemberDAO.findByRoomJid(roomId);
					}
				};

				// Task success handlers run on the FX thread, so the grid can be changed directly
				// here.
				task.setOnSucceeded(e -> {
					renderMembersIncrementally(toMemberEntries(task.getValue()));
				});

				task.setOnFailed(e -> {
					logger.error("loadData failed roomId={}", roomId, task.getException());
				});

				Thread thread = new Thread(task, "group-setting-load-members");
				thread.setDaemon(true);
				thread.start();
				// Returning skips the refreshGrid at the end; rendering happens in the success
				// handler once the query finishes.
				return; // async 結束後再 refresh
			}

			/*
			 * 非群號的話就是普通好友，那成員就是自己本人跟好友就好，沒有群組成員的概念
			 */
			ContactItem contactItem = ContactsUtils.getMyContactItem();
			isOwner = true;
			//張貼個人到成員grid上
			GroupMemberManager.members.add(buildMemberNode(contactItem.getJid().asUnescapedString(), contactItem.getName(),
					true, contactItem.getAvatarPath()));
			// 既然是好友，去抓civet_roster，把好友塞進去
			CivetRosterItem civetRosterItem = BelieveManager.getSessionManager().getCivetRosterItem(roomId);
			GroupMemberManager.members
					.add(buildMemberNode(roomId, civetRosterItem.getFn(), false, civetRosterItem.getHead()));
		} catch (Exception ex) {
			LogSanitizer.logException(ex);
		}

		refreshGrid();
	}

	public void setNotificationStateListener(Consumer<Boolean> notificationStateListener) {
		this.notificationStateListener = notificationStateListener;
	}

	/**
	 * 快速開啟群設定時，先吃呼叫端已查到的成員資料。
	 * 1. 若呼叫端沒有帶 preload，就退回原本以 roomId 查資料的流程，避免功能中斷。
	 * 2. 若有帶 preload，直接渲染成員格，不再額外打一輪本地 DB 查詢。
	 * 3. member / owner 角色仍以 preload 內容判定，讓邀請與移除成員按鈕顯示狀態維持一致。
	 */
	public void loadData(String roomId, List<MUCItemMember> preloadedMembers) {
		// A non-null preload, even an empty one, skips both the DB query and the membership
		// reconcile step; an empty list renders only the control tiles.
		try {
			GroupMemberManager.members.clear();
			membersExpanded = false;
			this.roomId = roomId;
			initPinToggleState();
			initNotificationToggleState();
			refreshChatroomNameLabel();
			refreshMyShowNameDisplay();
			refreshAnnouncementValue();
			refreshGroupMaxDisplay();
			refreshAnnouncementEditState();
			refreshGroupMaxEditState();

			if (preloadedMembers != null) {
				renderMembersIncrementally(toMemberEntries(preloadedMembers));
				return;
			}

			// Without a preload, a group room falls back to the single-argument loadData, which
			// repeats the reset and state reads before querying.
			if (roomId.contains("@conference")) {
				loadData(roomId);
				return;
			}

			ContactItem contactItem = ContactsUtils.getMyContactItem();
			isOwner = true;
			//張貼個人到成員grid上
			GroupMemberManager.members.add(buildMemberNode(contactItem.getJid().asUnescapedString(), contactItem.getName(),
					true, contactItem.getAvatarPath()));
			// 既然是好友，去抓civet_roster，把好友塞進去
			CivetRosterItem civetRosterItem = BelieveManager.getSessionManager().getCivetRosterItem(roomId);
			GroupMemberManager.members
					.add(buildMemberNode(roomId, civetRosterItem.getFn(), false, civetRosterItem.getHead()));
		} catch (Exception ex) {
			LogSanitizer.logException(ex);
		}

		refreshGrid();
	}

	/**
	 * Shows the room subject, or an empty label when none is stored, so the previous room's name
	 * never lingers.
	 */
	private void refreshChatroomNameLabel() {
		String title = resolveRoomDisplayTitle();
		if (title != null && !title.isBlank()) {
			chatroomNameLabel.setText(title);
		} else {
			// 查不到就清空，避免顯示舊資料
			chatroomNameLabel.setText("");
		}
	}

	/**
	 * 同步群組設定的「我的顯示名稱」文字。
	 * 1. 群聊從 room-member 快取讀取自己的暱稱，與成員格顯示來源一致。
	 * 2. 若本地快取沒有資料，退回目前用戶顯示名稱，避免介面空白。
	 */
	private void refreshMyShowNameDisplay() {
		if (myShowNameVal == null) {
			return;
		}
		myShowNameVal.setText(resolveCurrentMyShowName());
	}

	/**
	 * For a one-to-one chat, the result is our contact name, then our nickname, then the "not set"
	 * text. For a group room, our own member row's nick, then fn, is passed through
	 * MucNicknameUtils.toDisplayName. If no row or name is found, the same contact-based fallback
	 * is used.
	 */
	private String resolveCurrentMyShowName() {
		String fallback = localized("message.chatroomGroup.notSet", "未設定");
		if (StringUtils.isBlank(roomId) || !roomId.contains("@conference")) {
			ContactItem myContact = ContactsUtils.getMyContactItem();
			String directName = myContact == null
					? ""
					: StringUtils.firstNonBlank(
							StringUtils.trimToEmpty(myContact.getName()),
							StringUtils.trimToEmpty(myContact.getNickname()));
			return StringUtils.defaultIfBlank(directName, fallback);
		}

		// Lowercased bare JID, the same form toMemberEntries compares against.
		String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
		if (StringUtils.isNotBlank(selfJid)) {
			try {
				Optional<MUCItemMember> selfMember = MUCItemMemberDAO.findByRoomAndJid(roomId, selfJid);
				if (selfMember.isPresent()) {
					String displayName = StringUtils.firstNonBlank(
							StringUtils.trimToEmpty(selfMember.get().getNick()),
							StringUtils.trimToEmpty(selfMember.get().getFn()));
					if (StringUtils.isNotBlank(displayName)) {
						return MucNicknameUtils.toDisplayName(displayName, selfMember.get().getJid());
					}
				}
			} catch (Exception ex) {
				// DB errors are logged at debug level and fall through to the contact-based name.
				logger.debug("resolveCurrentMyShowName failed roomId={} selfJid={}", roomId, selfJid, ex);
			}
		}

		ContactItem myContact = ContactsUtils.getMyContactItem();
		String fallbackName = myContact == null
				? ""
				: StringUtils.firstNonBlank(
						StringUtils.trimToEmpty(myContact.getName()),
						StringUtils.trimToEmpty(myContact.getNickname()));
		return StringUtils.defaultIfBlank(fallbackName, fallback);
	}

	/**
	 * Subject from the local group record; missing, blank or unreadable records yield "", which
	 * the header label, the QR title and the title-count update all rely on.
	 */
	private String resolveRoomDisplayTitle() {
		try {
			MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
			if (mucBaseInfor == null || mucBaseInfor.getSubject() == null || mucBaseInfor.getSubject().isBlank()) {
				return "";
			}
			return mucBaseInfor.getSubject();
		} catch (Exception ex) {
			LogSanitizer.logException(ex);
			return "";
		}
	}

	/**
	 * Unlike the display title, a blank subject comes back trimmed rather than rejected; this
	 * value pre-fills the rename box and seeds a new local record.
	 */
	private String resolveEditableRoomName() {
		try {
			MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
			if (mucBaseInfor == null || mucBaseInfor.getSubject() == null) {
				return "";
			}
			return mucBaseInfor.getSubject().trim();
		} catch (Exception ex) {
			LogSanitizer.logException(ex);
			return "";
		}
	}

	/**
	 * 群設定「群成員上限」顯示目前上限值。
	 */
	private void refreshGroupMaxDisplay() {
		if (groupMaxValue == null) {
			return;
		}
		groupMaxValue.setText(String.valueOf(resolveCurrentGroupMaxUsers()));
	}

	/**
	 * Blank announcements show the "not set" text; the clamp is re-applied because the text, and
	 * possibly the font, changed.
	 */
	private void refreshAnnouncementValue() {
		if (announcementValueLabel == null) {
			return;
		}
		String announcement = resolveEditableAnnouncementContent();
		announcementValueLabel.setText(StringUtils.defaultIfBlank(
				announcement,
				localized("message.chatroomGroup.notSet", "未設定")));
		applyAnnouncementSummaryClamp();
	}

	/**
	 * Sizes the label to three lines plus 2 px: a 17 px line height gives ceil(51) + 2 = 53 px.
	 * When the font metrics report a height of 0, preferred and max heights fall back to computed
	 * size and no clamp applies.
	 */
	private void applyAnnouncementSummaryClamp() {
		if (announcementValueLabel == null) {
			return;
		}
		announcementValueLabel.setWrapText(true);
		announcementValueLabel.setTextOverrun(OverrunStyle.CLIP);
		announcementValueLabel.setMinHeight(Region.USE_PREF_SIZE);
		double lineHeight = computeLabelLineHeight(announcementValueLabel);
		if (lineHeight <= 0) {
			announcementValueLabel.setPrefHeight(Region.USE_COMPUTED_SIZE);
			announcementValueLabel.setMaxHeight(Region.USE_COMPUTED_SIZE);
			return;
		}
		double maxHeight = Math.ceil(lineHeight * ANNOUNCEMENT_SUMMARY_MAX_LINES) + 2;
		announcementValueLabel.setPrefHeight(maxHeight);
		announcementValueLabel.setMaxHeight(maxHeight);
		updateAnnouncementSummaryClip();
	}

	/**
	 * Measures one line with "Ag", which covers both ascender and descender height, in the label's
	 * current font.
	 */
	private double computeLabelLineHeight(Label label) {
		Text helper = new Text("Ag");
		helper.setFont(label.getFont());
		return Math.ceil(helper.getLayoutBounds().getHeight());
	}

	/**
	 * Resizes the existing Rectangle clip to the label bounds, clamping negative sizes to 0;
	 * nothing happens when the clip isn't a Rectangle.
	 */
	private void updateAnnouncementSummaryClip() {
		if (announcementValueLabel == null) {
			return;
		}
		if (!(announcementValueLabel.getClip() instanceof Rectangle)) {
			return;
		}
		Rectangle clip = (Rectangle) announcementValueLabel.getClip();
		clip.setWidth(Math.max(0, announcementValueLabel.getWidth()));
		clip.setHeight(Math.max(0, announcementValueLabel.getHeight()));
	}

	/**
	 * 依編輯權限切換上限列 UI 狀態。 1. 僅群主且為 VIP 可編輯，其他人顯示為唯讀文字列樣式。 2.
	 * 保留點擊事件邏輯，點擊時再次依權限 double check。
	 */
	private void refreshGroupMaxEditState() {
		if (groupMaxRow == null) {
			return;
		}
		boolean editable = canEditGroupMax();
		groupMaxRow.setCursor(editable ? Cursor.HAND : Cursor.DEFAULT);
		groupMaxRow.setOpacity(editable ? 1.0 : 0.72);
		if (groupMaxChevron != null) {
			groupMaxChevron.setVisible(editable);
			groupMaxChevron.setManaged(editable);
		}
	}

	private void refreshAnnouncementEditState() {
		if (announcementRow == null) {
			return;
		}
		boolean editable = canEditAnnouncement();
		announcementRow.setCursor(editable ? Cursor.HAND : Cursor.DEFAULT);
		announcementRow.setOpacity(editable ? 1.0 : 0.72);
	}

	/**
	 * 解析目前群 max users。 1. 本地不可讀或資料異常時固定回 100，與選單下限一致。 2.
	 * 避免顯示到未初始化值 0。
	 */
	private int resolveCurrentGroupMaxUsers() {
		try {
			MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
			if (mucBaseInfor == null || mucBaseInfor.getMaxusers() <= 0) {
				return 100;
			}
			return mucBaseInfor.getMaxusers();
		} catch (Exception ex) {
			logger.warn("resolveCurrentGroupMaxUsers failed roomId={}", roomId, ex);
			return 100;
		}
	}

	/**
	 * 上限編輯權限判斷：群聊 + 群主 + VIP。 1. 群聊以 isOwner 為第一關。 2. VIP 同時支援
	 * session 與本地 VCardInfo(DB) 兩種來源。
	 * 3. 非群聊直接拒絕。
	 */
	private boolean canEditGroupMax() {
		if (StringUtils.isBlank(roomId) || !roomId.contains("@conference")) {
			logger.info("group-max-edit blocked roomId={} reason=not_conference", roomId);
			return false;
		}
		boolean vipFromSession = isVipFromSessionIsVip();
		boolean vipFromLocal = isVipFromLocalIsVip();
		boolean vipGranted = vipFromSession || vipFromLocal;
		boolean canEdit = isOwner && vipGranted;
		logger.info("group-max-edit check roomId={} isOwner={} vipFromSessionIsVip={} vipFromLocalIsVip={} canEdit={}",
				roomId, isOwner, vipFromSession, vipFromLocal, canEdit);
		return canEdit;
	}

	/**
	 * Requires a group room and isOwner; VIP status plays no part here.
	 */
	private boolean canEditAnnouncement() {
		if (StringUtils.isBlank(roomId) || !roomId.contains("@conference")) {
			return false;
		}
		// 群公告只開放給群主編輯。
		return isOwner;
	}

	/**
	 * Raw description column, which holds the JSON written by buildAnnouncementPayload; an empty
	 * string stands for a missing record or a read error.
	 */
	private String resolveAnnouncementDescription() {
		try {
			MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
			return mucBaseInfor == null ? "" : StringUtils.defaultString(mucBaseInfor.getDescription()).trim();
		} catch (Exception ex) {
			logger.warn("resolveAnnouncementDescription failed roomId={}", roomId, ex);
			return "";
		}
	}

	private String resolveEditableAnnouncementContent() {
		// The stored JSON payload is turned into the plain text shown and edited in the panel.
		return GroupAnnouncementSupport.extractDisplayText(resolveAnnouncementDescription(), logger, roomId);
	}

	/**
	 * Wraps the text in a JSON object with our bare JID as username, the local time as "yyyy-MM-dd
	 * HH:mm:ss" and the content. The same string goes to setMucInfo and into the local description
	 * column.
	 */
	private String buildAnnouncementPayload(String content) {
		JSONObject descriptionJson = new JSONObject();
		descriptionJson.put("username", StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim());
		descriptionJson.put("time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
		descriptionJson.put("content", content);
		return descriptionJson.toString();
	}

	/**
	 * Returns the fallback whenever the i18n lookup gives a blank value.
	 */
	private String localized(String key, String fallback) {
		String value = BelieveManager.getI18nUtil().get(key);
		return StringUtils.defaultIfBlank(value, fallback);
	}

	/**
	 * The warning and info dialogs below follow the panel's darkMode.
	 */
	private void showAnnouncementUpdateFailed() {
		DialogUtils.showWarningDialog(
				localized("message.chatroomGroup.announcementUpdateFailed", "群公告更新失敗，請稍後再試。"),
				darkMode);
	}

	private void showMyShowNameUpdateFailed() {
		DialogUtils.showWarningDialog(
				localized("message.chatroomGroup.myShowNameUpdateFailed", "顯示名稱更新失敗，請稍後再試。"),
				darkMode);
	}

	private void showMyShowNameBlankWarning() {
		DialogUtils.showInfoDialog(
				localized("message.chatroomGroup.myShowNameBlank", "顯示名稱不可為空。"),
				darkMode);
	}

	private void showMyShowNameInvalidCharWarning() {
		DialogUtils.showInfoDialog(
				localized("message.chatroomGroup.myShowNameInvalidChar", "顯示名稱不能包含 ♠。"),
				darkMode);
	}

	private void showMyShowNameEmojiWarning() {
		DialogUtils.showInfoDialog(
				localized("message.chatroomGroup.myShowNameEmojiUnsupported", "顯示名稱不能包含 emoji。"),
				darkMode);
	}

	private void showAnnouncementPermissionDenied() {
		DialogUtils.showInfoDialog(
				localized("message.chatroomGroup.announcementOwnerOnly", "僅群主可編輯群公告。"),
				darkMode);
	}

	/**
	 * 群公告更新成功後補一則 @All 群訊息，讓群內使用者從聊天室端看到最新公告。
	 * 1. 只在目前聊天室已存在控制器時補送。
	 * 2. 公告原文保留換行，訊息正文沿用現有送訊 API。
	 * 3. 送訊失敗只記錄 log，不回滾已成功更新的公告資料。
	 */
	private void sendAnnouncementMessageToRoom(String announcement) {
		// Blank announcements, including a cleared one, send no message.
		if (StringUtils.isBlank(announcement)) {
			return;
		}
		try {
			ChatRoomController chatRoomController = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId);
			if (chatRoomController == null) {
				logger.warn("sendAnnouncementMessageToRoom skipped roomId={} reason=chat_room_not_open", roomId);
				return;
			}
			// The body is "@All", two spaces, a newline, then the announcement text.
			String message = "@All  \n" + announcement;
			String stanzaId = chatRoomController.sendMessage(message);
			// A local bubble is appended only when sendMessage returned a non-blank stanza id,
			// which is set as the bubble's message id.
			if (StringUtils.isNotBlank(stanzaId)) {
				String time = TimestampConverter.formatToLocal(new Date());
				MessageBubble bubble = new MessageBubble(
						BelieveManager.getSessionManager().getStrUserBareJid(),
						ContactsUtils.getMyContactItem().getName(),
						message,
						time,
						true);
				bubble.setMsgId(stanzaId);
				Platform.runLater(() -> chatRoomController.appendOutgoingBubble(bubble));
			}
			logger.info("sendAnnouncementMessageToRoom roomId={} stanzaId={} textLength={}",
					roomId, stanzaId, announcement.length());
		} catch (Exception ex) {
			logger.warn("sendAnnouncementMessageToRoom failed roomId={}", roomId, ex);
		}
	}

	/**
	 * 從 Session 的 believe(vcard) JSON 判斷自己是否為 VIP。
	 * true: 是
	 * false: 非 VIP 或取不到資料
	 */
	private boolean isVipFromSessionIsVip() {
		String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
		if (selfJid.isEmpty()) {
			return false;
		}
		JsonObject believeInfo = BelieveManager.getSessionManager().getBelieveInfo(selfJid);
		if (believeInfo == null || believeInfo.isJsonNull()) {
			return false;
		}
		return VipStatus.isSelfVip(believeInfo);
	}

	/**
	 * 從本地 DB(VCardInfoDAO)讀自己的 isVip，作為 session 取不到時的備援來源。
	 * true: DB 中 isVip > 0
	 * false: 查不到、非 VIP 或讀取例外
	 */
	private boolean isVipFromLocalIsVip() {
		String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
		if (selfJid.isEmpty()) {
			return false;
		}
		try {
			VCardInfo info = VCardInfoDAO.findByJid(selfJid);
			return info != null && info.getIsVip() > 0;
		} catch (Exception ex) {
			logger.debug("isVipFromLocalIsVip failed jid={}", selfJid, ex);
			return false;
		}
	}

	/**
	 * Trims, lowercases and drops the resource, for example "Bob@X/pc" becomes "bob@x"; this is
	 * the key used for owner and duplicate checks.
	 */
	private String normalizeBareJid(String jid) {
		String normalized = StringUtils.trimToEmpty(jid).toLowerCase(Locale.ROOT);
		int slash = normalized.indexOf('/');
		if (slash > 0) {
			normalized = normalized.substring(0, slash);
		}
		return normalized;
	}

	/**
	 * 初始化群組成員的 UI 顯示。 1. 查 room-member 本地快取，若自己是群主則標記 isOwner。
	 * 2. 將查出的成員資料逐一轉為成員節點加入 GroupMemberManager.members。
	 */
	public void initGroupMember(String roomId) throws SQLException {
		List<MUCItemMember> lstMucItem = MUCItemMemberDAO.findByRoomJid(roomId);
		String selfBareJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());

		double initProgress = 0.1;
		int iSize = lstMucItem.size();

		int i = 1;
		double di = initProgress;
		for (MUCItemMember mucItemMember : lstMucItem) {
			if (mucItemMember.getAffiliation().equals("owner")) {
				if (normalizeBareJid(mucItemMember.getJid()).equals(selfBareJid)) {
					isOwner = true;
				}
				GroupMemberManager.members.add(buildMemberNode(mucItemMember.getJid(),
						resolveMemberDisplayName(mucItemMember), true, mucItemMember.getHead()));
			} else {
				GroupMemberManager.members.add(buildMemberNode(mucItemMember.getJid(),
						resolveMemberDisplayName(mucItemMember), false, mucItemMember.getHead()));

			}
			di = initProgress + ((i * 1.0) / iSize) * (1 - initProgress);
			i++;
		}
	}

	/**
	 * Uses the raw JID as the name when GroupTitleUtils returns null or blank.
	 */
	private String resolveMemberDisplayName(MUCItemMember member) {
		String displayName = GroupTitleUtils.resolveDisplayName(member);
		return (displayName == null || displayName.isBlank()) ? member.getJid() : displayName;
	}

	/**
	 * Matches our own bare JID case-insensitively, with or without a resource, so "me@x/pc" also
	 * matches. In that case our contact's avatar path wins when non-blank; any other member keeps
	 * the stored path.
	 */
	private String resolveMemberAvatarPath(String jid, String imagePath) {
		String selfJid = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getStrUserBareJid());
		String normalizedJid = StringUtils.trimToEmpty(jid);
		if (!selfJid.isEmpty()
				&& (normalizedJid.equalsIgnoreCase(selfJid)
				|| normalizedJid.toLowerCase().startsWith(selfJid.toLowerCase() + "/"))) {
			ContactItem myContactItem = ContactsUtils.getMyContactItem();
			if (myContactItem != null && StringUtils.isNotBlank(myContactItem.getAvatarPath())) {
				return myContactItem.getAvatarPath();
			}
		}
		return imagePath;
	}

	/**
	 * Loads the image through the session cache on the common async pool and sets it on the FX
	 * thread. A null result keeps the placeholder, and errors are logged at debug level.
	 */
	private void loadMemberAvatarAsync(ImageView imageView, String jid, String imagePath) {
		CompletableFuture
				.supplyAsync(() -> BelieveManager.getSessionManager().getCacheImageIcon(jid, imagePath))
				.thenAccept(image -> {
					if (image == null) {
						return;
					}
					Platform.runLater(() -> imageView.setImage(image));
				})
				.exceptionally(ex -> {
					logger.debug("loadMemberAvatarAsync failed jid={}", jid, ex);
					return null;
				});
	}

	private List<MemberEntry> toMemberEntries(List<MUCItemMember> members) {
		List<MemberEntry> entries = new ArrayList<>();
		// isOwner is cleared before scanning, even for a null list, so ownership always reflects
		// the list just passed in.
		isOwner = false;
		if (members == null) {
			return entries;
		}
		String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
		Set<String> seenJids = new LinkedHashSet<>();
		// Duplicates are dropped by lowercased bare JID and the first row wins. For example,
		// "A@x/1" followed by "a@x" yields one entry that keeps the first row's raw JID and name.
		for (MUCItemMember member : members) {
			String normalizedJid = member.getJid() == null ? "" : member.getJid().toLowerCase(Locale.ROOT).trim();
			int slash = normalizedJid.indexOf('/');
			if (slash > 0) {
				normalizedJid = normalizedJid.substring(0, slash);
			}
			if (!seenJids.add(normalizedJid)) {
				continue;
			}
			boolean owner = "owner".equals(member.getAffiliation());
			if (owner && normalizedJid.equals(selfJid)) {
				isOwner = true;
			}
			entries.add(new MemberEntry(
					member.getJid(),
					resolveMemberDisplayName(member),
					owner,
					member.getHead()));
		}
		return entries;
	}

	/**
	 * Clears both the shared list and the grid and scrolls to the top before the first batch;
	 * empty entries render just the control tiles.
	 */
	private void renderMembersIncrementally(List<MemberEntry> entries) {
		GroupMemberManager.members.clear();
		memberGrid.getChildren().clear();
		if (memberScrollPane != null) {
			memberScrollPane.setVvalue(0);
		}
		appendMemberBatch(entries, 0);
	}

	/**
	 * Each batch refreshes the grid so members appear progressively, then queues the next batch
	 * with runLater so the FX thread can paint between batches. For example, 45 entries run as
	 * indices 0-19, 20-39 and 40-44.
	 */
	private void appendMemberBatch(List<MemberEntry> entries, int startIndex) {
		int endIndex = Math.min(startIndex + MEMBER_RENDER_BATCH_SIZE, entries.size());
		for (int i = startIndex; i < endIndex; i++) {
			MemberEntry entry = entries.get(i);
			GroupMemberAdd node = buildMemberNode(entry.jid(), entry.name(), entry.owner(), entry.avatarPath());
			GroupMemberManager.members.add(node);
		}
		refreshGrid();
		if (endIndex < entries.size()) {
			Platform.runLater(() -> appendMemberBatch(entries, endIndex));
		}
	}

	/**
	 * 將群組設定畫面的成員數回寫到聊天室標題（例如「群名(人數)」）。
	 * 1. 以目前成員清單的即時數量為準。
	 * 2. 聊天室 UI 尚未建立時直接略過，避免設定流程因 UI 狀態時序而中斷。
	 */
	private void updateMemberCountInTitle() {
		// Does nothing when the room isn't open in a chat controller. Any trailing "(n)" is
		// stripped from the subject before appending the in-memory count: a subject "Team(12)"
		// with 13 cards becomes "Team(13)".
		ChatRoomController chatRoomCtrl = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId);
		if (chatRoomCtrl == null) {
			return;
		}
		String baseTitle = resolveRoomDisplayTitle().replaceAll("\\(\\d+\\)$", "").trim();
		String newTitle = baseTitle + "(" + GroupMemberManager.members.size() + ")";
		chatRoomCtrl.updateTitle(newTitle);
	}

	/**
	 * 重新排版整個 GridPane
	 * 1. 加入 , 刪除button
	 * 2. 收合時最多顯示 3 列，預設收合。
	 * 3. 當成員/按鈕數量超過 3 列容量時顯示展開按鈕。
	 * 4. 展開後成員區改為可捲動，按鈕固定留在成員列表尾端。
	 */
	public void refreshGrid() {
		// The column cache is updated first so the viewport listener won't trigger another refresh
		// for the same width. The expand label can reset membersExpanded, and the height
		// calculation that follows reads it. Fonts are re-applied because the cards and tiles are
		// new nodes.
		lastResolvedMemberColumns = resolveMemberColumnCount();
		renderMemberGridWithCollapse();
		updateMemberExpandLabel();
		updateMemberScrollPaneHeight();
		applyChatRoomGroupSettingFontStackByLanguage();
	}

	/**
	 * 依展開/收合狀態渲染成員區域。
	 * 1. 收合時只顯示 3 列容量扣掉 [+]/[-] 後的成員數，避免管理按鈕被裁切。
	 * 2. [+]/[-] 固定放在成員清單最後。
	 * 3. 展開後顯示全部成員與按鈕。
	 */
	private void renderMemberGridWithCollapse() {
		// Controls are built fresh on every call. Example with 4 columns: the collapse capacity is
		// 12, and an owner with 15 members has 17 nodes, so 10 members are shown, then [+] and
		// [-]. Once expanded, all members and both tiles are shown.
		memberGrid.getChildren().clear();

		List<Pane> memberNodes = new ArrayList<>();
		for (GroupMemberAdd node : GroupMemberManager.members) {
			memberNodes.add(node.getView());
		}

		List<Pane> controlNodes = new ArrayList<>();
		controlNodes.add(createAddButton());
		if (isOwner) {
			controlNodes.add(createRemoveButton());
		}

		List<Pane> displayNodes = new ArrayList<>();
		int columns = resolveMemberColumnCount();
		int collapsedCapacity = columns * MAX_VISIBLE_MEMBER_ROWS;
		int fullCount = memberNodes.size() + controlNodes.size();
		boolean needCollapse = !membersExpanded && fullCount > collapsedCapacity;

		if (needCollapse) {
			int reservedControlCount = controlNodes.size();
			int maxMemberCount = Math.max(0, collapsedCapacity - reservedControlCount);
			int memberCountToShow = Math.min(memberNodes.size(), maxMemberCount);
			displayNodes.addAll(memberNodes.subList(0, memberCountToShow));
			displayNodes.addAll(controlNodes);
		} else {
			displayNodes.addAll(memberNodes);
			displayNodes.addAll(controlNodes);
		}

		for (int i = 0; i < displayNodes.size(); i++) {
			addMemberNode(displayNodes.get(i), i);
		}
	}

	/**
	 * 判斷是否需要顯示成員展開/收合按鈕。
	 * 1. 收合上限 = 3 列 * 實際欄數。
	 * 2. 當成員/管理按鈕總數超過上限時才顯示按鈕。
	 */
	private boolean shouldShowMemberExpandToggle() {
		return shouldShowMemberExpandToggle(resolveTotalMemberNodeCount());
	}

	private boolean shouldShowMemberExpandToggle(int totalCount) {
		return totalCount > resolveMemberColumnCount() * MAX_VISIBLE_MEMBER_ROWS;
	}

	/**
	 * Must count exactly the tiles renderMemberGridWithCollapse adds: one add tile, plus a remove
	 * tile for the owner.
	 */
	private int resolveTotalMemberNodeCount() {
		int totalCount = GroupMemberManager.members.size() + 1; // + 按「＋」
		if (isOwner) {
			totalCount++; // + 踢人「－」
		}
		return totalCount;
	}

	/**
	 * 解析成員區當前應顯示的列數。
	 * 1. 未超過展開門檻:顯示全部列。
	 * 2. 超過門檻且為展開狀態:最多顯示 5 列。
	 * 3. 超過門檻且為收合狀態:最多顯示 3 列。
	 */
	private int resolveVisibleRows(int totalCount) {
		// Returns 1 for no nodes. Example with 4 columns and 17 nodes: 5 rows in total, 3 while
		// collapsed and 5 when expanded. With 30 nodes there are 8 rows, of which 5 are shown,
		// scrolling to reach the rest.
		if (totalCount <= 0) {
			return 1;
		}
		int columns = resolveMemberColumnCount();
		int allRows = (int) Math.ceil((double) totalCount / columns);
		if (!shouldShowMemberExpandToggle(totalCount)) {
			return allRows;
		}
		if (!membersExpanded) {
			return Math.min(MAX_VISIBLE_MEMBER_ROWS, allRows);
		}
		return Math.min(MAX_EXPANDED_VISIBLE_MEMBER_ROWS, allRows);
	}

	/**
	 * 更新成員區的展開/收合按鈕狀態。
	 * 1. 不超過門檻時隱藏。
	 * 2. 超過門檻時收合顯示展開。
	 * 3. 展開顯示收合。
	 */
	private void updateMemberExpandLabel() {
		if (memberExpandLabel == null) {
			return;
		}
		// Hiding the toggle also forces the collapsed state, so a later growth past the threshold
		// starts collapsed.
		boolean showToggle = shouldShowMemberExpandToggle();
		if (!showToggle) {
			membersExpanded = false;
		}
		memberExpandLabel.setManaged(showToggle);
		memberExpandLabel.setVisible(showToggle);
		if (showToggle) {
			memberExpandLabel.setText(
					membersExpanded
							? BelieveManager.getI18nUtil().get("message.chatroomGroup.memberCollapse")
							: BelieveManager.getI18nUtil().get("message.chatroomGroup.memberExpand"));
		}
	}

	/**
	 * 依可見列數固定 ScrollPane 高度；收合模式隱藏捲軸，並捲回頂端。
	 */
	private void updateMemberScrollPaneHeight() {
		// The height is fixed from the visible rows: 5 rows give 5*94 + 4*12 + 16 = 534 px. While
		// collapsed the scroll bar is hidden, and every call scrolls back to the top.
		if (memberScrollPane == null) {
			return;
		}
		int totalCount = resolveTotalMemberNodeCount();
		int visibleRows = resolveVisibleRows(totalCount);
		int rowsToShow = Math.max(1, visibleRows);
		double finalHeight = rowsToShow * MEMBER_CARD_HEIGHT
				+ Math.max(0, rowsToShow - 1) * MEMBER_GRID_VGAP
				+ MEMBER_GRID_EXTRA_PADDING;
		memberScrollPane.setMinHeight(finalHeight);
		memberScrollPane.setPrefHeight(finalHeight);
		memberScrollPane.setMaxHeight(finalHeight);
		memberScrollPane.setFitToHeight(false);
		memberScrollPane.setVbarPolicy(membersExpanded ? ScrollPane.ScrollBarPolicy.AS_NEEDED : ScrollPane.ScrollBarPolicy.NEVER);
		memberScrollPane.setVvalue(0);
	}

	private double resolveMemberPaneMaxHeight() {
		Scene scene = memberGrid == null ? null : memberGrid.getScene();
		if (scene == null) {
			return Double.MAX_VALUE;
		}
		double sceneHeight = scene.getHeight();
		if (sceneHeight <= 0) {
			return Double.MAX_VALUE;
		}
		double maxAllowed = sceneHeight - RESERVED_LOWER_SETTINGS_HEIGHT;
		return Math.max(MEMBER_PANE_MIN_HEIGHT, maxAllowed);
	}

	/**
	 * Width comes from the viewport, then the pane width, then falls back to MAX_COLUMNS when
	 * neither is known. The loop returns the largest count that fits. With 320 px usable and a 10
	 * px gap, 4*72 + 3*10 = 318 fits, giving 4. The 0.5 px slack absorbs rounding.
	 */
	private int resolveMemberColumnCount() {
		if (memberScrollPane == null) {
			return MAX_COLUMNS;
		}
		double availableWidth = memberScrollPane.getViewportBounds().getWidth();
		if (availableWidth <= 0) {
			availableWidth = memberScrollPane.getWidth();
		}
		if (availableWidth <= 0) {
			return MAX_COLUMNS;
		}

		Insets gridInsets = memberGrid == null ? Insets.EMPTY : memberGrid.getInsets();
		double usableWidth = Math.max(0, availableWidth - gridInsets.getLeft() - gridInsets.getRight());
		double hgap = memberGrid == null ? 0 : memberGrid.getHgap();

		for (int candidate = MAX_COLUMNS; candidate >= 1; candidate--) {
			double requiredWidth = candidate * MEMBER_CARD_WIDTH + Math.max(0, candidate - 1) * hgap;
			if (usableWidth + 0.5 >= requiredWidth) {
				return candidate;
			}
		}
		return 1;
	}

	/**
	 * 將成員/按鈕節點依序加入成員 Grid。
	 * 1. 使用傳入 index 計算 row/col。
	 * 2. 每個成員與按鈕節點皆置中對齊。
	 */
	private void addMemberNode(Pane node, int index) {
		// Places nodes in reading order: with 4 columns, index 9 lands in column 1 of row 2.
		int columns = resolveMemberColumnCount();
		int col = index % columns;
		int row = index / columns;
		memberGrid.add(node, col, row);
		GridPane.setHalignment(node, HPos.CENTER);
	}

	/**
	 * + 按鈕：開啟新增成員畫面
	 */
	private StackPane createAddButton() {
		// 從資源檔讀入 Add 按鈕用的圖示檔
		ImageView addIcon = new ImageView(new Image(
				getClass().getResourceAsStream("/images/talkAdd.png")));
		addIcon.setFitWidth(MEMBER_AVATAR_SIZE);
		addIcon.setFitHeight(MEMBER_AVATAR_SIZE);
		return createActionTile(addIcon,
				BelieveManager.getI18nUtil().get("message.chatroomGroup.add"),
				this::openAddMemberDialog);
	}

	/**
	 * - 按鈕：切換踢人模式
	 */
	private StackPane createRemoveButton() {
		// 從資源檔讀入 Remove 按鈕用的圖示檔
		ImageView talkKickIcon = new ImageView(new Image(
				getClass().getResourceAsStream("/images/talkKick.png")));
		talkKickIcon.setFitWidth(MEMBER_AVATAR_SIZE);
		talkKickIcon.setFitHeight(MEMBER_AVATAR_SIZE);
		return createActionTile(talkKickIcon,
				BelieveManager.getI18nUtil().get("message.chatroomGroup.del"),
				this::toggleRemoveMode);
	}

	/**
	 * Matches the member card dimensions exactly so the row and column math holds for tiles too.
	 * The click handler checks no mouse button, unlike the avatar handler.
	 */
	private StackPane createActionTile(ImageView iconView, String labelText, Runnable action) {
		Label label = new Label(labelText);
		label.getStyleClass().add("member-name");
		label.setWrapText(true);
		label.setTextAlignment(TextAlignment.CENTER);
		label.setAlignment(Pos.TOP_CENTER);
		label.setMaxWidth(MEMBER_NAME_WIDTH);
		label.setPrefWidth(MEMBER_NAME_WIDTH);
		label.setMinWidth(MEMBER_NAME_WIDTH);
		label.setMinHeight(MEMBER_NAME_HEIGHT);
		label.setPrefHeight(MEMBER_NAME_HEIGHT);
		label.setMaxHeight(MEMBER_NAME_HEIGHT);
		label.setTextOverrun(OverrunStyle.CLIP);

		StackPane iconPane = new StackPane(iconView);
		iconPane.getStyleClass().add("member-avatar-wrap");

		VBox box = new VBox(4, iconPane, label);
		box.setAlignment(Pos.TOP_CENTER);
		box.getStyleClass().add("member-card-box");

		StackPane stack = new StackPane(box);
		stack.getStyleClass().add("member-card");
		StackPane.setAlignment(box, Pos.TOP_CENTER);
		stack.setMinWidth(MEMBER_CARD_WIDTH);
		stack.setPrefWidth(MEMBER_CARD_WIDTH);
		stack.setMaxWidth(MEMBER_CARD_WIDTH);
		stack.setMinHeight(MEMBER_CARD_HEIGHT);
		stack.setPrefHeight(MEMBER_CARD_HEIGHT);
		stack.setMaxHeight(MEMBER_CARD_HEIGHT);
		stack.setCursor(Cursor.HAND);

		stack.setOnMouseClicked(mouseEvent -> action.run());
		return stack;
	}

	/**
	 * 群組設定主畫面，開啟新增成員子畫面
	 * /messages/ChatRoomGroupAddMember.fxml (點選+的時候)
	 */
	private void openAddMemberDialog() {
		// Flow: show a themed loading dialog, fetch the roster and queue avatar prefetches in the
		// background, then on the FX thread load the picker and block in showAndWait. After the
		// picker closes, the chosen friends are appended as non-owner cards and the title count is
		// updated.
		isChildDialogOpen = true;
		Stage ownerStage = (Stage) memberGrid.getScene().getWindow();

		// 顯示 Loading
		LoadingDialog lightDialog = null;
		String progressDesc = BelieveManager.getI18nUtil().get("progress.Loading");
		if ("light".equals(BelieveManager.getSessionManager().getStyleMode())) {
			lightDialog = new LoadingDialog(ownerStage, LoadingDialog.Theme.LIGHT, progressDesc);
		} else {
			lightDialog = new LoadingDialog(ownerStage, LoadingDialog.Theme.DARK, progressDesc);
		}
		final LoadingDialog loadingDialog = lightDialog;
		loadingDialog.show();

		// Captured before the task starts so the picker is built for the room that was open when
		// the tile was clicked.
		String currentRoomId = roomId; // 保存當前 roomId

		// 使用 Task 在背景取得聯絡人列表
		Task<List<ContactItem>> task = new Task<>() {
			@Override
			protected List<ContactItem> call() throws Exception {
				RosterBelieve rosterBelieve = RosterBelieve.getInstanceFor(BelieveManager.getConnection());
				List<ContactItem> contacts = ContactsUtils.rosterBelieveToContact(rosterBelieve,
						BelieveManager.getSessionManager().getUsername());

				// 預先啟動頭像快取，讓新增成員選單開啟時頭像已在背景載入；
				// 這裡只排隊載入，不讓 JavaFX 執行緒同步等待檔案 I/O。
				for (ContactItem item : contacts) {
					// A failed prefetch for one contact is logged and skipped; it doesn't stop the
					// roster load.
					try {
						String jidKey = item.getJid() != null ? item.getJid().asUnescapedString() : item.getStrJid();
						BelieveManager.getSessionManager().getCacheImageIconAsync(jidKey, item.getAvatarPath());
					} catch (Exception e) {
						logger.debug("Avatar cache prefetch failed while opening group member picker errorType={}",
								e.getClass().getSimpleName());
					}
				}

				return contacts;
			}
		};

		task.setOnSucceeded(e -> {
			// 先關閉 Loading 顯示
			loadingDialog.close();
			try {
				List<ContactItem> preloadedContacts = task.getValue();

				LocalizedFxmlLoader loader = new LocalizedFxmlLoader(
						getClass().getResource("/messages/ChatRoomGroupAddMember.fxml"));
				Parent root = loader.load();
				ChatRoomGroupAddMemberController controller = loader.getController();
				controller.setRightPane(this.rightPane);
				controller.loadData(currentRoomId, preloadedContacts); // 使用預載入的資料

				Stage stage = new Stage();
				stage.setTitle(BelieveManager.getI18nUtil().get("message.chatroomGroup.setting"));
				stage.setScene(new Scene(root));

				// 移除外框
				stage.initStyle(StageStyle.UNDECORATED);
				// 拿到父視窗（owner）
				stage.initOwner(ownerStage);
				stage.initModality(Modality.APPLICATION_MODAL);
				// Sizes the picker to 400 px wide and the parent's height, pinned to the parent's
				// right edge: a parent at x=100 with width 1200 puts it at x=900.
				stage.setOnShown((windowEvent) -> {
					// 拿到父視窗的位置與尺寸
					double parentX = ownerStage.getX();
					double parentY = ownerStage.getY();
					double parentWidth = ownerStage.getWidth();
					double parentHeight = ownerStage.getHeight();

					// 子視窗寬度
					double dialogWidth = 400;
					double dialogHeight = stage.getHeight();

					// 計算子視窗位置：貼在父視窗右上角
					double dialogX = parentX + parentWidth - dialogWidth;
					double dialogY = parentY;

					stage.setWidth(dialogWidth);
					stage.setHeight(parentHeight);
					stage.setX(dialogX);
					stage.setY(dialogY);
				});

				stage.setOnHidden((windowEvent) -> {
					isChildDialogOpen = false;
				});
				// showAndWait runs a nested event loop; the lines after it run only once the
				// picker has closed.
				stage.showAndWait();

				// 更新 UI - 必須在 FX 執行緒執行
				for (ContactItem selectedFriend : controller.getSelectedFriends()) {
					GroupMemberManager.members
							.add(buildMemberNode(selectedFriend.getJid().asUnescapedString(), selectedFriend.getName(),
									false, selectedFriend.getAvatarPath()));
				}

				refreshGrid(); // 重新編排 GridPane
				// 把「群名(人數)」同步寫回聊天室標題。
				updateMemberCountInTitle();
			} catch (Exception ex) {
				LogSanitizer.logException(ex);
			}
		});

		// A roster failure closes the loading dialog and clears the flag without any message.
		task.setOnFailed(e -> {
			loadingDialog.close();
			isChildDialogOpen = false;
		});

		// 啟動背景執行緒 (非阻塞)
		Thread thread = new Thread(task, "preload-add-member");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * 點 − → 切換踢人模式，非群主成員卡片右上角會出現 X 踢人按鈕
	 */
	private void toggleRemoveMode() {
		// 切換刪除模式
		removeMode = !removeMode;

		for (GroupMemberAdd node : GroupMemberManager.members) {
			StackPane stack = node.getView();
			stack.getChildren().removeIf(n -> n instanceof Label && "X".equals(((Label) n).getText()));

			if (removeMode && !node.isOwner()) {
				Label closeBadge = new Label("X");
				closeBadge.setStyle(
						"-fx-background-color: red; -fx-text-fill: white; -fx-font-weight: bold; -fx-padding: 2;");
				closeBadge.setCursor(Cursor.HAND);
				StackPane.setAlignment(closeBadge, Pos.TOP_RIGHT);// 右上角
				closeBadge.setOnMouseClicked(e -> {
					try {
						// 群組短號
						String strId = roomId;
						if (roomId.contains("@")) {
							strId = roomId.substring(0, roomId.indexOf("@"));
						}

						// Disabled to block repeat clicks while the kick request is pending; the
						// error callback or a thrown exception re-enables it.
						closeBadge.setDisable(true);
						ChatGroup.kickMucResignedIQ(strId, roomId,
								BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString(),
								node.getJid(), updatedChannel -> Platform.runLater(() -> {
									// The card leaves the list only after the success callback,
									// then the grid and title count are refreshed on the FX
									// thread.
									GroupMemberManager.members.remove(node);
									refreshGrid();
									// 即時同步「群名(人數)」標題顯示。
									updateMemberCountInTitle();
								}), ex -> {
									Platform.runLater(() -> closeBadge.setDisable(false));
								});
					} catch (Exception ex) {
						closeBadge.setDisable(false);
						LogSanitizer.logException(ex);
					}
				});
				stack.getChildren().add(closeBadge);
			}
		}
	}

	@FXML
	private void handleToggleTheme() {
		Scene scene = themeToggleButton.getScene();
		if (scene == null)
			return;

		scene.getStylesheets().clear();
		if (darkMode) {
			scene.getStylesheets().add(getClass().getResource("chatroomGroupSetting-light.css").toExternalForm());
			themeToggleButton.setText(BelieveManager.getI18nUtil().get("ui.theme.switch.light"));
		} else {
			scene.getStylesheets().add(getClass().getResource("chatroomGroupSetting-dark.css").toExternalForm());
			themeToggleButton.setText(BelieveManager.getI18nUtil().get("ui.theme.switch.dark"));
		}
		darkMode = !darkMode;

	}

	@FXML
	private void handleBack(ActionEvent event) {
		navigateBack();
	}

	/**
	 * 手動切換成員區收合/展開。
	 * 1. 只有超過收合門檻時可展開/收合。
	 * 2. 展開後成員區可捲動。
	 */
	@FXML
	private void handleToggleMemberExpand() {
		// Ignored when the member count fits without collapsing.
		if (!shouldShowMemberExpandToggle()) {
			return;
		}
		membersExpanded = !membersExpanded;
		refreshGrid();
	}

	/**
	 * 開啟聊天紀錄搜尋面板
	 */
	@FXML
	private void handleSearchHistory() {
		// The holder array lets the selection callback, created before the overlay exists, close
		// it. Choosing a history result closes both the overlay and this settings window, and a
		// null panel opens nothing.
		if (StringUtils.isBlank(roomId) || memberGrid == null || memberGrid.getScene() == null) {
			return;
		}
		OverlayStage[] overlayHolder = new OverlayStage[1];
		Node panel = ChatRoomAssetPanelController.createPanel(
				260,
				820,
				roomId,
				() -> {
					if (overlayHolder[0] != null) {
						overlayHolder[0].closeWithAnimation();
					}
					// 選取歷史訊息時，連同群設定畫面一起關閉
					navigateBack();
				});
		if (panel == null) {
			return;
		}
		OverlayStage overlay = new OverlayStage(
				(Stage) memberGrid.getScene().getWindow(),
				panel,
				400,
				memberGrid.getScene().getWindow().getHeight());
		overlayHolder[0] = overlay;
		overlay.setBackAction(() -> {
			overlay.closeWithAnimation();
			return true;
		});
		overlay.show();
	}

	/**
	 * 開收藏
	 */
	@FXML
	private void handleShowCollection() {
		// Same overlay pattern as the history search, but its callback closes only the overlay and
		// leaves the settings window open.
		if (StringUtils.isBlank(roomId) || memberGrid == null || memberGrid.getScene() == null) {
			return;
		}
		OverlayStage[] overlayHolder = new OverlayStage[1];
		Node panel = ChatRoomCollectionPanelController.createPanel(
				400,
				820,
				roomId,
				() -> {
					if (overlayHolder[0] != null) {
						overlayHolder[0].closeWithAnimation();
					}
				});
		if (panel == null) {
			return;
		}
		OverlayStage overlay = new OverlayStage(
				(Stage) memberGrid.getScene().getWindow(),
				panel,
				400,
				memberGrid.getScene().getWindow().getHeight());
		overlayHolder[0] = overlay;
		overlay.setBackAction(() -> {
			overlay.closeWithAnimation();
			return true;
		});
		overlay.show();

	}

	/**
	 * 關閉群設定視窗
	 */
	public boolean navigateBack(){
		// Returns true after closing the window that holds the grid; Esc, the back button and the
		// history selection all end here.
		Stage stage = (Stage) memberGrid.getScene().getWindow();
		if (null != stage) {
			stage.close();
			return true;
		}
		return false;
	}

	/**
	 * 退出群聊：確認後離開聊天室並關閉畫面
	 */
	@FXML
	private void handleExitChat() {
		// The confirm dialog's theme follows the session style mode; on confirmation the room is
		// left and the window showing the panel is closed.
		boolean isDark = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
		boolean confirmed = DialogUtils.showConfirmDialog(
				BelieveManager.getI18nUtil().get("message.chatroomGroup.outConfirmed.head"),
				BelieveManager.getI18nUtil().get("message.chatroomGroup.outConfirmed.msg"),
				"icon.png",
				isDark
		);

		if (confirmed) {
			// 離開群聊
			ChatGroup.leaveChatRoom(roomId);

			// 關閉目前畫面（例如 Stage）
			Stage parentStage = (Stage) chatroomNameLabel.getScene().getWindow();
			parentStage.close();
		}
	}

	/**
	 * 「更新群組名稱」對話框
	 */
	@FXML
	private void handleChangeChatroomName() {
		// Opens a transparent modal pre-filled with the trimmed subject. A non-blank name updates
		// the header, the open chat title, the server (a groupchat message carrying the subject)
		// and the local record if one exists, then refreshes saved group contacts.
		isChildDialogOpen = true;
		Stage dialog = new Stage();
		Stage owner = (Stage) memberGrid.getScene().getWindow();
		dialog.initOwner(owner);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setTitle(BelieveManager.getI18nUtil().get("message.chatroomGroup.updateName"));

		// label
		Label label = new Label(BelieveManager.getI18nUtil().get("message.chatroomGroup.name"));
		label.setStyle("-fx-font-size: 14px;");

		// textField
		TextField textField = new TextField();
		textField.setText(resolveEditableRoomName());
		textField.setPromptText(BelieveManager.getI18nUtil().get("message.chatroomGroup.promptText"));
		textField.setStyle("-fx-font-size: 14px;");
		textField.setPrefWidth(200);
		// The caret starts at the end of the pre-filled name.
		textField.positionCaret(textField.getText().length());

		// inputBox
		HBox inputBox = new HBox(10, label, textField);
		inputBox.setAlignment(Pos.CENTER_LEFT);

		// buttons
		Button cancelBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn"));
		Button confirmBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));

		confirmBtn.setMinWidth(160);
		confirmBtn.setPrefWidth(160);
		confirmBtn.setMaxWidth(160);
		confirmBtn.setPrefHeight(35);

		cancelBtn.setMinWidth(100);
		cancelBtn.setPrefWidth(100);
		cancelBtn.setMaxWidth(100);
		cancelBtn.setPrefHeight(35);

		// buttonBox
		HBox buttonBox = new HBox(20, cancelBtn, confirmBtn);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);

		// root
		VBox root = new VBox(15, inputBox, buttonBox);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(20));
		root.getStyleClass().add("rename-dialog");

		// scene + set Width/Height
		Scene scene = new Scene(root);
		scene.setFill(Color.TRANSPARENT);
		dialog.setScene(scene);
		// Theme sheet chosen from darkMode, which applySceneTheme set from the session mode.
		if (darkMode) {
			scene.getStylesheets().add(getClass().getResource("/messages/chatroomGroupSetting-dark.css").toExternalForm());
		} else {
			scene.getStylesheets().add(getClass().getResource("/messages/chatroomGroupSetting-light.css").toExternalForm());
		}
		dialog.centerOnScreen();

		// dialog button
		cancelBtn.setOnAction(e -> dialog.close());

		// 確認更新即時送出 subject，並同步更新本機 DB。
		confirmBtn.setOnAction(e -> {
			String newName = textField.getText().trim();
			if (!newName.isEmpty()) {
				chatroomNameLabel.setText(newName); // UI 即時更新

				ChatRoomController chatRoomController = (ChatRoomController) BelieveManager.getChatManager().getChatRoom(roomId);
				if (chatRoomController != null) {
					chatRoomController.setTitle(newName);
					chatRoomController.updateTitle(newName);
				}

				try {
					Message message = new Message();
					message.setSubject(newName);
					message.setTo(JidCreate.bareFrom(roomId));
					message.setType(Message.Type.groupchat);
					logger.info("XMPP OUT group_subject stanzaId={} type={} to={} roomId={} subjectLength={}",
							message.getStanzaId(), message.getType(), message.getTo(), roomId, StringUtils.length(newName));
					// Sent on the FX thread; the local record is updated only when one already
					// exists, and any failure is only logged.
					BelieveManager.getConnection().sendStanza(message);
					MUCBaseInfor localInfo = MUCBaseInforDAO.findByRoomJid(roomId);
					if (localInfo != null) {
						localInfo.setSubject(newName);
						localInfo.setDatatime(new Timestamp(System.currentTimeMillis()));
						MUCBaseInforDAO.upsert(localInfo);
					}
					// 群組更新完重新整理已儲存的群組聯絡人
					ChatPresence.refreshSavedGroupContacts();

				} catch (Exception ex) {
					LogSanitizer.logException(ex);
				}
			}
			// The dialog and the settings window close even when the name was blank, so a reopened
			// panel reads fresh state.
			dialog.close();
			// 關閉目前畫面（例如 Stage）
			Stage parentStage = (Stage) chatroomNameLabel.getScene().getWindow();
			parentStage.close();
		});

		dialog.setOnHidden(r -> isChildDialogOpen = false);
		dialog.showAndWait();
	}

	/**
	 * 顯示「群 QRcode」彈窗。
	 * 流程：檢查是否為群聊 -> 開啟自訂視窗 -> 以目前群組頭像與標題渲染 QRcode -> 顯示確認按鈕。
	 */
	@FXML
	private void handleShowChatroomQrCode() {
		// Group rooms only; an error while building the content, such as a failed FXML load, is
		// logged and the flag cleared.
		if (StringUtils.isBlank(roomId) || !roomId.contains("@conference")) {
			return;
		}
		isChildDialogOpen = true;
		Stage owner = (Stage) memberGrid.getScene().getWindow();
		Stage dialog = new Stage();
		dialog.initOwner(owner);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setTitle(BelieveManager.getI18nUtil().get("message.chatroomGroup.chatroomQrCode"));

		try {
			VBox root = createChatroomQrDialogContent(dialog);
			Scene scene = new Scene(root);
			scene.setFill(Color.TRANSPARENT);
			dialog.setScene(scene);
			applyCurrentSettingStylesheet(scene);
			dialog.centerOnScreen();
			dialog.setOnHidden(r -> isChildDialogOpen = false);
			dialog.showAndWait();
		} catch (Exception ex) {
			logger.error("open group qr dialog failed roomId={}", roomId, ex);
			isChildDialogOpen = false;
		}
	}

	/**
	 * 修改群組成員上限
	 * 1. 僅群聊可用，且需群主且為 VIP。
	 * 2. 下拉選單只提供 100/150/200 中大於目前成員數的選項，避免使用者輸入不合法值。
	 * 3. 目前上限不在選項中時仍保留原值供選擇。
	 */
	@FXML
	private void handleChangeGroupMax() {
		// Example: with 120 cards, the options are 150 and 200; a current limit of 100 is added
		// and sorted to give 100, 150, 200, with 100 preselected. With 250 cards no option
		// qualifies, so only the current limit is offered. Confirming disables both buttons and
		// sends the update off the FX thread.
		if (!canEditGroupMax()) {
			logger.info("group-max-edit denied roomId={} isOwner={} selfJid={}",
					roomId,
					isOwner,
					BelieveManager.getSessionManager().getStrUserBareJid());
			return;
		}
		isChildDialogOpen = true;
		Stage dialog = new Stage();
		Stage owner = (Stage) memberGrid.getScene().getWindow();
		dialog.initOwner(owner);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setTitle(BelieveManager.getI18nUtil().get("message.chatroomGroup.groupMax"));

		Label label = new Label(BelieveManager.getI18nUtil().get("message.chatroomGroup.groupMax"));
		label.setStyle("-fx-font-size: 14px;");

		int currentGroupMax = resolveCurrentGroupMaxUsers();
		// Counts the in-memory cards, including friends added locally since the last load.
		int currentMemberCount = Math.max(0, GroupMemberManager.members == null ? 0 : GroupMemberManager.members.size());
		List<Integer> availableLimits = new ArrayList<>();
		for (int value : GROUP_MAX_LIMIT_OPTIONS) {
			if (value > currentMemberCount) {
				availableLimits.add(value);
			}
		}
		if (availableLimits.isEmpty()) {
			availableLimits.add(currentGroupMax);
		} else if (!availableLimits.contains(currentGroupMax)) {
			availableLimits.add(currentGroupMax);
			Collections.sort(availableLimits);
		}

		ComboBox<Integer> limitComboBox = new ComboBox<>(FXCollections.observableArrayList(availableLimits));
		limitComboBox.setEditable(false);
		limitComboBox.setPrefWidth(200);
		if (availableLimits.contains(currentGroupMax)) {
			limitComboBox.getSelectionModel().select(Integer.valueOf(currentGroupMax));
		} else if (!availableLimits.isEmpty()) {
			limitComboBox.getSelectionModel().selectFirst();
		}

		HBox inputBox = new HBox(10, label, limitComboBox);
		inputBox.setAlignment(Pos.CENTER_LEFT);

		Button cancelBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn"));
		Button confirmBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));

		confirmBtn.setMinWidth(160);
		confirmBtn.setPrefWidth(160);
		confirmBtn.setMaxWidth(160);
		confirmBtn.setPrefHeight(35);

		cancelBtn.setMinWidth(100);
		cancelBtn.setPrefWidth(100);
		cancelBtn.setMaxWidth(100);
		cancelBtn.setPrefHeight(35);

		HBox buttonBox = new HBox(20, cancelBtn, confirmBtn);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);

		VBox root = new VBox(15, inputBox, buttonBox);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(20));
		root.getStyleClass().add("rename-dialog");

		Scene scene = new Scene(root);
		scene.setFill(Color.TRANSPARENT);
		dialog.setScene(scene);
		applyCurrentSettingStylesheet(scene);
		dialog.centerOnScreen();

		cancelBtn.setOnAction(e -> dialog.close());
		confirmBtn.setOnAction(e -> {
			Integer selected = limitComboBox.getSelectionModel().getSelectedItem();
			// A missing selection leaves the dialog open without sending anything.
			if (selected == null || selected <= 0) {
				return;
			}
			int newMaxUsers = selected;
			confirmBtn.setDisable(true);
			cancelBtn.setDisable(true);

			final int targetMaxUsers = newMaxUsers;
			Task<Boolean> task = new Task<>() {
				@Override
				protected Boolean call() {
					return ChatGroup.updateMucMaxUsers(roomId, targetMaxUsers);
				}
			};
			// On a true result the new limit is written locally, where a DB failure is only
			// logged, and the label and dialog update; a false result just re-enables the buttons.
			task.setOnSucceeded(e2 -> {
				boolean success = Boolean.TRUE.equals(task.getValue());
				if (success) {
					try {
						MUCBaseInforDAO.updateMaxusers(roomId, targetMaxUsers);
					} catch (SQLException ex) {
						logger.warn("persist group maxusers failed roomId={} maxUsers={}", roomId, targetMaxUsers, ex);
					}
					refreshGroupMaxDisplay();
					dialog.close();
				} else {
					confirmBtn.setDisable(false);
					cancelBtn.setDisable(false);
				}
			});
			task.setOnFailed(e2 -> {
				logger.error("update group max failed roomId={} newMax={}", roomId, targetMaxUsers, task.getException());
				confirmBtn.setDisable(false);
				cancelBtn.setDisable(false);
			});
			Thread thread = new Thread(task, "group-setting-update-maxusers");
			thread.setDaemon(true);
			thread.start();
		});

		dialog.setOnHidden(r -> isChildDialogOpen = false);
		dialog.showAndWait();
	}

	/**
	 * 修改群公告
	 * 1. 僅群主可用，權限不足直接提示且不開啟編輯窗。
	 * 2. 視窗提供 6 行多行編輯框，送出時保留換行。
	 * 3. 成功更新後同步寫本地 DB，失敗時提示並解除按鈕鎖定。
	 */
	@FXML
	private void handleChangeAnnouncement() {
		// The payload is built inside the task so its timestamp reflects the send time. The holder
		// hands that exact string to the success handler, which stores it locally, creating the
		// record with the current subject and limit if none exists. It then posts the @All message
		// and refreshes the summary.
		if (StringUtils.isBlank(roomId) || !roomId.contains("@conference")) {
			return;
		}
		if (!canEditAnnouncement()) {
			showAnnouncementPermissionDenied();
			return;
		}

		isChildDialogOpen = true;
		Stage dialog = new Stage();
		Stage owner = (Stage) memberGrid.getScene().getWindow();
		dialog.initOwner(owner);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setTitle(localized("message.chatroomGroup.announcement", "群公告"));

		Label label = new Label(localized("message.chatroomGroup.announcement", "群公告"));
		label.setStyle("-fx-font-size: 14px;");

		TextArea textArea = new TextArea(resolveEditableAnnouncementContent());
		textArea.setPromptText(localized("message.chatroomGroup.announcementPrompt", "請輸入群公告"));
		textArea.setWrapText(true);
		// The editor prefers 6 rows by 26 columns, and its text is trimmed on confirm, so clearing
		// it sends an empty announcement.
		textArea.setPrefRowCount(6);
		textArea.setPrefColumnCount(26);
		textArea.positionCaret(textArea.getText().length());

		VBox inputBox = new VBox(10, label, textArea);
		inputBox.setAlignment(Pos.CENTER_LEFT);

		Button cancelBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn"));
		Button confirmBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));

		confirmBtn.setMinWidth(160);
		confirmBtn.setPrefWidth(160);
		confirmBtn.setMaxWidth(160);
		confirmBtn.setPrefHeight(35);

		cancelBtn.setMinWidth(100);
		cancelBtn.setPrefWidth(100);
		cancelBtn.setMaxWidth(100);
		cancelBtn.setPrefHeight(35);

		HBox buttonBox = new HBox(20, cancelBtn, confirmBtn);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);

		VBox root = new VBox(15, inputBox, buttonBox);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(20));
		root.getStyleClass().add("rename-dialog");

		Scene scene = new Scene(root);
		scene.setFill(Color.TRANSPARENT);
		dialog.setScene(scene);
		applyCurrentSettingStylesheet(scene);
		dialog.centerOnScreen();

		cancelBtn.setOnAction(e -> dialog.close());
		confirmBtn.setOnAction(e -> {
			String announcement = StringUtils.trimToEmpty(textArea.getText());
			confirmBtn.setDisable(true);
			cancelBtn.setDisable(true);

			final String[] payloadHolder = new String[1];
			Task<Boolean> task = new Task<>() {
				@Override
				protected Boolean call() {
					// Written on the worker thread and read in onSucceeded, which runs after
					// call() has returned.
					payloadHolder[0] = buildAnnouncementPayload(announcement);
					String userJid = StringUtils.defaultString(BelieveManager.getSessionManager().getStrUserBareJid()).trim();
					return BelieveAPI.setMucInfo(roomId, userJid, payloadHolder[0]);
				}
			};
			task.setOnSucceeded(e2 -> {
				boolean success = Boolean.TRUE.equals(task.getValue());
				if (!success) {
					confirmBtn.setDisable(false);
					cancelBtn.setDisable(false);
					showAnnouncementUpdateFailed();
					return;
				}
				try {
					MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
					if (mucBaseInfor == null) {
						mucBaseInfor = new MUCBaseInfor();
						mucBaseInfor.setRoomJid(roomId);
						mucBaseInfor.setDatatime(new Timestamp(System.currentTimeMillis()));
						mucBaseInfor.setSubject(resolveEditableRoomName());
						mucBaseInfor.setMaxusers(resolveCurrentGroupMaxUsers());
					}
					mucBaseInfor.setDescription(payloadHolder[0]);
					MUCBaseInforDAO.upsert(mucBaseInfor);
				} catch (SQLException ex) {
					logger.warn("persist announcement failed roomId={}", roomId, ex);
				}
				// 群公告成功後，用 @All 群訊息通知群內成員。
				sendAnnouncementMessageToRoom(announcement);
				refreshAnnouncementValue();
				dialog.close();
			});
			task.setOnFailed(e2 -> {
				logger.error("update announcement failed roomId={}", roomId, task.getException());
				confirmBtn.setDisable(false);
				cancelBtn.setDisable(false);
				showAnnouncementUpdateFailed();
			});
			Thread thread = new Thread(task, "group-setting-update-announcement");
			thread.setDaemon(true);
			thread.start();
		});

		dialog.setOnHidden(r -> isChildDialogOpen = false);
		dialog.showAndWait();
	}

	/**
	 * 修改我的顯示名稱
	 * - 僅群聊可用
	 * - 透過 ChatGroup.changeMyNickname 變更群內顯示名稱，成功後再回寫本地 room-member 快取
	 */
	@FXML
	private void handleChangeMyShowName() {
		// Validation runs in order: a blank name, the spade character, an emoji candidate, then an
		// unchanged name, which just closes the dialog. The change itself runs off the FX thread,
		// and success updates the local member row, the label, the open chat's self name and the
		// member grid.
		if (StringUtils.isBlank(roomId) || !roomId.contains("@conference")) {
			return;
		}
		isChildDialogOpen = true;
		Stage dialog = new Stage();
		Stage owner = (Stage) memberGrid.getScene().getWindow();
		dialog.initOwner(owner);
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initStyle(StageStyle.TRANSPARENT);
		dialog.setTitle(BelieveManager.getI18nUtil().get("message.chatroomGroup.myShowName"));

		Label label = new Label(BelieveManager.getI18nUtil().get("message.chatroomGroup.myShowName"));
		label.setStyle("-fx-font-size: 14px;");

		TextField textField = new TextField(resolveCurrentMyShowName());
		textField.setPromptText(localized("message.chatroomGroup.myShowNamePrompt", "輸入你在此聊天室的顯示名稱"));
		textField.setStyle("-fx-font-size: 14px;");
		textField.setPrefWidth(220);
		textField.positionCaret(textField.getText().length());

		HBox inputBox = new HBox(10, label, textField);
		inputBox.setAlignment(Pos.CENTER_LEFT);

		Button cancelBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn"));
		Button confirmBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));

		confirmBtn.setMinWidth(160);
		confirmBtn.setPrefWidth(160);
		confirmBtn.setMaxWidth(160);
		confirmBtn.setPrefHeight(35);

		cancelBtn.setMinWidth(100);
		cancelBtn.setPrefWidth(100);
		cancelBtn.setMaxWidth(100);
		cancelBtn.setPrefHeight(35);

		HBox buttonBox = new HBox(20, cancelBtn, confirmBtn);
		buttonBox.setAlignment(Pos.CENTER_RIGHT);

		VBox root = new VBox(15, inputBox, buttonBox);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(20));
		root.getStyleClass().add("rename-dialog");

		Scene scene = new Scene(root);
		scene.setFill(Color.TRANSPARENT);
		dialog.setScene(scene);
		applyCurrentSettingStylesheet(scene);
		dialog.centerOnScreen();

		cancelBtn.setOnAction(e -> dialog.close());
		confirmBtn.setOnAction(e -> {
			String newName = StringUtils.trimToEmpty(textField.getText());
			// Each rejection shows an info dialog and leaves the dialog open for another try.
			if (StringUtils.isBlank(newName)) {
				showMyShowNameBlankWarning();
				return;
			}
			if (newName.contains("♠") || newName.contains("♠")) {
				showMyShowNameInvalidCharWarning();
				return;
			}
			if (EmojiRenderUtils.containsEmojiCandidate(newName)) {
				showMyShowNameEmojiWarning();
				return;
			}
			String currentName = StringUtils.trimToEmpty(resolveCurrentMyShowName());
			if (StringUtils.equals(currentName, newName)) {
				dialog.close();
				return;
			}
			confirmBtn.setDisable(true);
			cancelBtn.setDisable(true);

			// Captured on the FX thread before the task; the local nickname row is keyed by the
			// bare JID, or by the user number when the JID is blank.
			final String selfJid = normalizeBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
			final String selfUserNo = StringUtils.trimToEmpty(BelieveManager.getSessionManager().getUsername());
			Task<Boolean> task = new Task<>() {
				@Override
				protected Boolean call() {
					return ChatGroup.changeMyNickname(roomId, newName);
				}
			};
			task.setOnSucceeded(e2 -> {
				if (!Boolean.TRUE.equals(task.getValue())) {
					confirmBtn.setDisable(false);
					cancelBtn.setDisable(false);
					showMyShowNameUpdateFailed();
					return;
				}
				try {
					if (StringUtils.isNotBlank(selfJid)) {
						MUCItemMemberDAO.updateRoomMemberNickname(roomId, selfJid, newName);
					} else if (StringUtils.isNotBlank(selfUserNo)) {
						MUCItemMemberDAO.updateRoomMemberNicknameByUserNo(roomId, selfUserNo, newName);
					}
				} catch (SQLException ex) {
					logger.warn("persist my show name failed roomId={} selfJid={}", roomId, selfJid, ex);
				}
				refreshMyShowNameDisplay();
				Object currentChatRoom = BelieveManager.getChatManager().getChatRoom(roomId);
				if (currentChatRoom instanceof ChatRoomController currentController) {
					currentController.replaceSelfDisplayName(newName);
				}
				try {
					List<MUCItemMember> members = MUCItemMemberDAO.findByRoomJid(roomId);
					renderMembersIncrementally(toMemberEntries(members));
				} catch (SQLException ex) {
					logger.warn("reload members after nickname update failed roomId={}", roomId, ex);
					refreshGrid();
				}
				// Runs on the common async pool and isn't awaited, so the dialog closes
				// immediately.
				CompletableFuture.runAsync(() -> ChatGroup.sendGetMucInfo(roomId));
				dialog.close();
			});
			task.setOnFailed(e2 -> {
				logger.error("update my show name failed roomId={}", roomId, task.getException());
				confirmBtn.setDisable(false);
				cancelBtn.setDisable(false);
				showMyShowNameUpdateFailed();
			});
			Thread thread = new Thread(task, "group-setting-update-my-show-name");
			thread.setDaemon(true);
			thread.start();
		});

		dialog.setOnHidden(r -> isChildDialogOpen = false);
		dialog.showAndWait();
	}

	/**
	 * 建立群 QRcode 彈窗內容。
	 * 流程：組群 QRcode payload -> 載入群頭像/群名稱 -> 顯示 QRcode；若 needAuth==1 再疊上禁入遮罩。
	 */
	private VBox createChatroomQrDialogContent(Stage dialog) throws IOException {
		// Stacks the avatar, title, subtitle, QR and close button vertically; the QR node comes
		// from FXML at 340x340. When needAuth equals 1, a region and an invite-only label are
		// stacked over the QR inside the same pane so they cover it at the same size. IOException
		// from the FXML load propagates to the caller.
		Image groupAvatar = resolveGroupQrAvatar();
		String qrPayload = buildGroupQrPayload();

		ImageView avatarView = new ImageView(groupAvatar);
		avatarView.setFitWidth(72);
		avatarView.setFitHeight(72);
		avatarView.setPreserveRatio(true);
		avatarView.setSmooth(true);
		Rectangle avatarClip = new Rectangle(72, 72);
		avatarClip.setArcWidth(22);
		avatarClip.setArcHeight(22);
		avatarView.setClip(avatarClip);

		Label titleLabel = new Label(resolveRoomDisplayTitle());
		titleLabel.getStyleClass().add("chatroom-qr-title");
		titleLabel.setWrapText(true);
		titleLabel.setMaxWidth(280);
		titleLabel.setAlignment(Pos.CENTER);

		Label subtitleLabel = new Label(BelieveManager.getI18nUtil().get("message.chatroomGroup.chatroomQrCode"));
		subtitleLabel.getStyleClass().add("chatroom-qr-subtitle");

		LocalizedFxmlLoader loader = new LocalizedFxmlLoader(getClass().getResource("/qrcode/CreateQrCodePanel.fxml"));
		Parent qrNode = loader.load();
		QRCodeController qrController = loader.getController();
		qrController.setQRCodeSize(340, 340);
		qrController.setQRCode(qrPayload, null);

		// QR code 與禁入遮罩放進同一個容器，才能在相同大小下覆蓋。
		StackPane qrPane = new StackPane(qrNode);
		qrPane.getStyleClass().add("chatroom-qr-pane");

		if (resolveGroupNeedAuth() == 1) {
			// 禁入：以遮罩背板蓋住 QR 圖案，並顯示僅限邀請的提示文字。
			Region overlay = new Region();
			overlay.getStyleClass().add("chatroom-qr-overlay");
			overlay.setMaxSize(Double.MAX_VALUE, Double.MAX_VALUE);
			Label overlayLabel = new Label(BelieveManager.getI18nUtil().get("message.chatroomGroup.inviteOnly"));
			overlayLabel.getStyleClass().add("chatroom-qr-overlay-label");
			qrPane.getChildren().addAll(overlay, overlayLabel);
		}

		Button closeBtn = new Button(BelieveManager.getI18nUtil().get("message.chatroomGroup.confirmBtn"));
		closeBtn.setOnAction(e -> dialog.close());

		VBox root = new VBox(16, avatarView, titleLabel, subtitleLabel, qrPane, closeBtn);
		root.setAlignment(Pos.CENTER);
		root.setPadding(new Insets(24));
		root.getStyleClass().add("chatroom-qr-dialog");
		return root;
	}

	/**
	 * Clears existing sheets first so exactly one theme sheet, matching darkMode, applies to the
	 * dialog.
	 */
	private void applyCurrentSettingStylesheet(Scene scene) {
		scene.getStylesheets().clear();
		String css = darkMode ? "/messages/chatroomGroupSetting-dark.css" : "/messages/chatroomGroupSetting-light.css";
		scene.getStylesheets().add(getClass().getResource(css).toExternalForm());
	}

	/**
	 * Uses the channel's image through ChatHeadUtils; a null image or any error falls back to the
	 * default group avatar.
	 */
	private Image resolveGroupQrAvatar() {
		try {
			ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
			String groupImage = chatChannel == null ? "" : chatChannel.getImg();
			Image image = ChatHeadUtils.getChatHead(true, roomId, groupImage);
			return image == null ? ChatHeadUtils.getDefaultGroupAvatarImage() : image;
		} catch (Exception ex) {
			logger.warn("resolveGroupQrAvatar failed roomId={}", roomId, ex);
			return ChatHeadUtils.getDefaultGroupAvatarImage();
		}
	}

	/**
	 * 解析群組是否禁入。
	 * 讀取群組資料表 `needAuth` 欄位，查不到時回傳 0。
	 */
	private int resolveGroupNeedAuth() {
		// A read error also yields 0, so the QR is shown without the overlay.
		try {
			MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
			return mucBaseInfor == null ? 0 : mucBaseInfor.getNeedAuth();
		} catch (Exception ex) {
			logger.warn("resolveGroupNeedAuth failed roomId={}", roomId, ex);
			return 0;
		}
	}

	private String buildGroupQrPayload() {
		String username = StringUtils.defaultString(BelieveManager.getSessionManager().getUsername()).trim();
		String userBareJid = StringUtils.defaultString(BelieveManager.getSessionManager().getJID().asBareJid().asUnescapedString()).trim();
		String roomIdDomain = StringUtils.defaultString(roomId).trim();
		String roomShortId = extractRoomShortId(roomIdDomain).toLowerCase(Locale.ENGLISH);
		String encryptedRoomShortId = encryptQrValue(roomShortId);
		String encryptedRoomIdDomain = encryptQrValue(roomIdDomain);
		String encryptedCivetId = encryptQrValue(username);
		String encryptedCivetIdDomain = encryptQrValue(userBareJid);
		String payload = ConfigSetJni.getQrCodeUrl()
				+ "?civetID_domain=" + encryptedCivetIdDomain
				+ "&roomID_domain=" + encryptedRoomIdDomain
				+ "&roomID=" + encryptedRoomShortId
				+ "&civetID=" + encryptedCivetId;
		logger.info("[GROUP_QR] build payload sourceRoomId={} sourceRoomShortId={} payloadLength={}",
				roomIdDomain,
				roomShortId,
				StringUtils.length(payload));
		return payload;
	}

	/**
	 * Returns the text before the first "@"; when there is none, or "@" is at index 0, the whole
	 * string is returned.
	 */
	private String extractRoomShortId(String roomJid) {
		String normalized = StringUtils.defaultString(roomJid).trim();
		int atIndex = normalized.indexOf('@');
		return atIndex > 0 ? normalized.substring(0, atIndex) : normalized;
	}

	/**
	 * A null value is treated as an empty string; if encryption throws, that query parameter
	 * becomes empty.
	 */
	private String encryptQrValue(String value) {
		try {
			return MD5Tool.encryption(StringUtils.defaultString(value), ConfigSetJni.getKEY());
		} catch (Exception ex) {
			logger.error("encryptQrValue failed roomId={} value={}", roomId, value, ex);
			return "";
		}
	}

	/**
	 * The suppress flag is cleared in finally so the listener resumes even after an error; a
	 * missing channel, or a read error, shows unpinned.
	 */
	private void initPinToggleState() {
		boolean pinned = false;
		suppressPinToggleEvents = true;
		try {
			ChatChannel channel = ChatChannelDAO.findById(roomId);
			if (channel != null) {
				pinned = channel.isPinned();
			}
			pinToggle.setSelected(pinned);
		} catch (Exception ex) {
			logger.warn("init pin toggle failed roomId={}", roomId, ex);
			pinToggle.setSelected(false);
		} finally {
			suppressPinToggleEvents = false;
		}
	}

	private void applyGroupPinSetting(boolean pinned) {
		if (StringUtils.isBlank(roomId)) {
			return;
		}
		// A missing channel row is skipped. Re-pinning keeps an existing pinnedAt, a new pin uses
		// the current time, and unpinning clears it. The stickie column is written only when a
		// group record exists, and the list refresh is queued even after an error.
		Thread pinThread = new Thread(() -> {
			try {
				ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
				if (chatChannel != null) {
					chatChannel.setPinned(pinned);
					chatChannel.setPinnedAt(pinned ? resolvePinnedAt(chatChannel) : null);
					ChatChannelDAO.update(chatChannel);
				}
				MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
				if (mucBaseInfor != null) {
					// 同步寫入群組資料的 stickie 欄位
					MUCBaseInforDAO.updateStickie(roomId, pinned ? 1 : 0);
				}
			} catch (Exception ex) {
				logger.error("apply group pin setting failed roomId={} pinned={}", roomId, pinned, ex);
			}
			Platform.runLater(this::refreshGroupListForPinSetting);
		}, "group-setting-pin");
		pinThread.setDaemon(true);
		pinThread.start();
	}

	/**
	 * A missing channel counts as notifications on, and a read error selects the toggle as on; the
	 * indicator is refreshed after the flag is cleared.
	 */
	private void initNotificationToggleState() {
		boolean notificationEnabled = true;
		suppressNotifyToggleEvents = true;
		try {
			ChatChannel channel = ChatChannelDAO.findById(roomId);
			notificationEnabled = channel == null || channel.isNotificationEnabledByDefaultOn();
			notifyToggle.setSelected(notificationEnabled);
		} catch (Exception ex) {
			logger.warn("init notification toggle failed roomId={}", roomId, ex);
			notifyToggle.setSelected(true);
		} finally {
			suppressNotifyToggleEvents = false;
		}
		refreshOpenChatNotificationIndicator(notificationEnabled);
	}

	/**
	 * 群通知開關。
	 * 1. 先同步已開啟聊天室的通知提示狀態。
	 * 2. 背景寫入 channel DB 後再刷新左側列表。
	 */
	private void applyGroupNotificationSetting(boolean enabled) {
		if (StringUtils.isBlank(roomId)) {
			return;
		}
		// The open chat's indicator changes immediately on the FX thread, before the background DB
		// write finishes.
		refreshOpenChatNotificationIndicator(enabled);
		Thread notifyThread = new Thread(() -> {
			try {
				ChatChannel chatChannel = ChatChannelDAO.findById(roomId);
				if (chatChannel != null) {
					chatChannel.setNotificationEnabled(enabled);
					ChatChannelDAO.update(chatChannel);
				}
			} catch (Exception ex) {
				logger.error("apply group notification setting failed roomId={} enabled={}", roomId, enabled, ex);
			}
			Platform.runLater(this::refreshGroupListForPinSetting);
		}, "group-setting-notify");
		notifyThread.setDaemon(true);
		notifyThread.start();
	}

	/**
	 * A registered listener takes precedence and stops here; otherwise an open ChatRoomController
	 * for the room is updated, and errors are only logged.
	 */
	private void refreshOpenChatNotificationIndicator(boolean enabled) {
		try {
			if (notificationStateListener != null) {
				notificationStateListener.accept(enabled);
				return;
			}
			Object chatRoom = BelieveManager.getChatManager().getChatRoom(roomId);
			if (chatRoom instanceof ChatRoomController controller) {
				controller.updateNotificationEnabled(enabled);
			}
		} catch (Exception ex) {
			logger.warn("refresh open chat notification indicator failed roomId={}", roomId, ex);
		}
	}

	private int resolveCurrentMaxUsers() {
		try {
			MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
			return mucBaseInfor == null ? 0 : mucBaseInfor.getMaxusers();
		} catch (Exception ex) {
			logger.warn("resolveCurrentMaxUsers failed roomId={}", roomId, ex);
			return 0;
		}
	}

	/**
	 * Keeps an existing pin time so re-saving doesn't move the room in pinned order; otherwise it
	 * uses the current time.
	 */
	private Timestamp resolvePinnedAt(ChatChannel chatChannel) {
		if (chatChannel != null && chatChannel.getPinnedAt() != null) {
			return chatChannel.getPinnedAt();
		}
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * Shared by the pin and notification paths: re-syncs this channel, then refreshes its list
	 * cell, the list views and the unread count when the list controller exists.
	 */
	private void refreshGroupListForPinSetting() {
		try {
			ChatChannelUtils.syncChangedChannels(Collections.singleton(roomId));
			ChatRoomListController listController = (ChatRoomListController) BelieveManager.getChatManager().getChatList();
			if (listController != null) {
				listController.refreshRoomCell(roomId);
				listController.refreshListViews();
				listController.setLocUnreadCount();
			}
		} catch (Exception ex) {
			logger.warn("refresh group pin setting failed roomId={}", roomId, ex);
		}
	}

	/**
	 * 語言切換事件。
	 * 1. 監聽全域語言事件後切換群設定文案。
	 * 2. 群公告與上限即時重新套用文字。
	 */
	private void onLanguageChanged(String newLanguageCode) {
		// Queued with runLater because the event may arrive on any thread; the announcement and
		// limit labels are rebuilt since their fallback texts are localized.
		Platform.runLater(() -> {
			setLanguage();
			refreshAnnouncementValue();
			refreshGroupMaxDisplay();
		});
	}

	/**
	 * 群設定的字型依語系切換。
	 * 群設定字串分散在 panel 與 row 節點，集中套用可避免新舊組件字型不一致。
	 */
	private void applyChatRoomGroupSettingFontStackByLanguage() {
		// Called from setLanguage and refreshGrid, so newly built member cards and tiles also
		// receive the stack; null nodes are skipped and failures are logged.
		if (memberGrid == null) {
			return;
		}
		try {
			String langCode = resolveCurrentLanguageCode();
			String fontStack = FontManager.getFontStackForLanguage(langCode);

			forceFontOnNode(memberGrid, fontStack);
			forceFontOnNode(memberScrollPane, fontStack);
			forceFontOnNode(settingsScrollPane, fontStack);
			forceFontOnNode(memberExpandLabel, fontStack);
			forceFontOnNode(groupSetting, fontStack);
			forceFontOnNode(chatroomNameLabel, fontStack);
			forceFontOnNode(updateGroupName, fontStack);
			forceFontOnNode(groupMax, fontStack);
			forceFontOnNode(groupMaxValue, fontStack);
			forceFontOnNode(groupMaxChevron, fontStack);
			forceFontOnNode(announcementLabel, fontStack);
			forceFontOnNode(announcementValueLabel, fontStack);
			forceFontOnNode(myShowName, fontStack);
			forceFontOnNode(myShowNameVal, fontStack);
			forceFontOnNode(chatroomQrCode, fontStack);
			forceFontOnNode(searchHistoryLabel, fontStack);
			forceFontOnNode(collectionLabel, fontStack);
			forceFontOnNode(pinLabel, fontStack);
			forceFontOnNode(reportLabel, fontStack);
			forceFontOnNode(notifyLabel, fontStack);
			forceFontOnNode(exitLabel, fontStack);
			forceFontOnNode(pinToggle, fontStack);
			forceFontOnNode(notifyToggle, fontStack);
			forceFontOnNode(groupMaxRow, fontStack);
			forceFontOnNode(announcementRow, fontStack);
		} catch (Exception ex) {
			logger.warn("[ChatRoomGroupSettingFont] apply language font stack failed", ex);
		}
	}

	private void forceFontOnNode(Node node, String fontStack) {
		if (node == null) {
			return;
		}
		// Merges the font stack into the node's inline style and also applies it to the text nodes
		// it contains.
		node.setStyle(FontManager.mergeFontStyle(node.getStyle(), fontStack));
		FontManager.applyFontFamilyToTextNodes(node, fontStack);
	}

	private String resolveCurrentLanguageCode() {
		// A missing code becomes "", otherwise it is trimmed and lowercased before the font
		// lookup.
		String langCode = BelieveManager.getSessionManager().getCurApiLanguage();
		if (langCode == null) {
			return "";
		}
		return langCode.trim().toLowerCase(Locale.ROOT);
	}

	/**
	 * Plain data passed from DB rows to the batched renderer, so cards can be built later on the
	 * FX thread.
	 */
	private record MemberEntry(String jid, String name, boolean owner, String avatarPath) {
	}
}
