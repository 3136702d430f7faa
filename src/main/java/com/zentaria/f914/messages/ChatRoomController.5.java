package com.zentaria.f914.messages;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.PromptBox;
import com.zentaria.f914.util.SVGIconUtils;
import com.zentaria.f914.util.VoiceCallActionSupport;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javafx.animation.Animation;
import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.PauseTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.util.Duration;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Chat room view controller. Every method that touches nodes must run on the FX thread; public
 * entry points marshal through Platform.runLater when called from another thread.
 */
public class ChatRoomController implements ChatRoomHandler {
	public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);
	@FXML 
	private HBox historyLoadingContainer;
	@FXML 
	private ProgressIndicator historyLoadingIndicator;
	@FXML 
	private Label historyLoadingLabel;
	@FXML
	private TextArea inputArea;
	@FXML
	private Button multiSelectForwardButton;
	@FXML
	private Button forwardModeIndividualButton;
	@FXML
	private Button forwardModeMergeButton;
	@FXML
	private Button forwardModeCancelButton;
	@FXML
	private Button multiSelectFavoriteButton;
	@FXML
	private Button multiSelectDeleteButton;
	@FXML
	private Button multiSelectCancelButton;

	@FXML
	private ImageView callPhone;

	@FXML 
	private HBox badgeContainer;
	
	@FXML
	private VBox typingIndicatorContainer;

	// 浮動「↓」按鈕
	private HBox newMsgBadge;

	/**
	 * 是否抑制「回到最新」按鈕。預設為 true。
	 */
	private boolean suppressJumpToLatestBadge = true;

	private final java.util.Map<String, Long> typingUsers = new java.util.LinkedHashMap<>();

	private HBox typingIndicatorRow;

	private HBox typingAvatarStack;

	private StackPane typingAnimationCard;

	private final List<Circle> typingDots = new ArrayList<>();

	private Timeline typingDotsTimeline;

	private String title;

	private String roomId;

	private static final Duration HISTORY_NO_MORE_HINT_DURATION = Duration.millis(1200.0);

	private long lastNoMoreHistoryHintAt = 0L;

	private PauseTransition historyNoMoreHintHideTimer;

	/**
	 * Blank or null URLs are logged and ignored; any failure to open is logged and not rethrown to
	 * the UI.
	 */
	private void openUrlInBrowser(String url) {
		if (url == null || url.isBlank()) {
			logger.warn("[BelieveTrace][ChannelTabMenu][openUrlInBrowser] empty url roomId={}", roomId);
			return;
		}
		
		try {				
			BrowserUtils.openWithDesktopBridge(url, "Life Channel");
			logger.info("[BelieveTrace][ChannelTabMenu][openUrlInBrowser] opened with desktop bridge route url={} roomId={}", url, roomId);
		} catch (Exception ex) {
			logger.error("[BelieveTrace][ChannelTabMenu][openUrlInBrowser] failed url={} roomId={}", url, roomId, ex);
		}
	}

	/**
	 * An empty or blank payload shows a notification rather than clearing the input; the title
	 * falls back when the i18n key is missing or blank.
	 */
	private void fillInputWithPredefinedMessage(String text) {
		if (text == null || text.isBlank()) {
			String title = BelieveManager.getI18nUtil().get("message.chatroom.promptBox.sendMsgTitle");
			if (title == null || title.isBlank()) {
				title = "提示";
			}
			String content = "選單事件已觸發";
			PromptBox.showNotification(title, content, true, 300, 90);
			logger.info("[BelieveTrace][ChannelTabMenu][fillInputWithPredefinedMessage] empty message payload, show fallback tip roomId={}", roomId);
			return;
		}

		if (inputArea != null) {
			inputArea.setText(text);
			inputArea.requestFocus();
			// Caret goes to the end so the user can keep typing after the filled text.
			inputArea.positionCaret(text.length());
			logger.info("[BelieveTrace][ChannelTabMenu][fillInputWithPredefinedMessage] filled roomId={}", roomId);
		}
	}

	private String extractCivetNoFromRoomId(String roomId) {
		if (roomId == null || !roomId.startsWith("public_")) {
			return "";
		}

		String withoutPrefix = roomId.substring("public_".length());
		int atIndex = withoutPrefix.indexOf('@');
		return atIndex > 0 ? withoutPrefix.substring(0, atIndex) : withoutPrefix;
	}

	private void bindCallPhone() {
		callPhone.setOnMouseClicked(event -> VoiceCallActionSupport.triggerVoiceCall(roomId, title));

		updateRoomPermissionUI();
	}

	private void buildBadge() {
		boolean isDark = "dark".equals(BelieveManager.getSessionManager().getStyleMode());
		badgeContainer.setPickOnBounds(false);
		// Negative-infinity max size makes the container use its preferred size rather than
		// stretching over the chat area; pickOnBounds false lets clicks pass through its empty
		// area.
		badgeContainer.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);

		// ↓ 箭頭文字
		javafx.scene.control.Label arrowLabel = new javafx.scene.control.Label("↓");
		arrowLabel.getStyleClass().add("badge-arrow");
		arrowLabel.setStyle(isDark
				? "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;"
				: "-fx-text-fill: #ffffff; -fx-font-size: 18px; -fx-font-weight: bold;");

		// 圓形按鈕容器 — 僅顯示 ↓
		newMsgBadge = new HBox(arrowLabel);
		newMsgBadge.getStyleClass().add("new-msg-badge");
		newMsgBadge.setAlignment(javafx.geometry.Pos.CENTER);
		newMsgBadge.setMinSize(36, 36);
		newMsgBadge.setPrefSize(36, 36);
		newMsgBadge.setMaxSize(36, 36);
		javafx.scene.control.Tooltip.install(newMsgBadge,
				new javafx.scene.control.Tooltip("回到最新訊息"));

		// 拆開普通 / hover 狀態的 style 字串
		final String normalStyle = isDark
				? "-fx-background-color: #2c3380; -fx-background-radius: 18; -fx-background-insets: 0;-fx-border-color: rgba(255,255,255,0.18); -fx-border-width: 1; -fx-border-radius: 18;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.65), 16, 0.3, 0, 3);"
				: "-fx-background-color: #4752E3; -fx-background-radius: 18; -fx-background-insets: 0;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.40), 10, 0, 0, 3);";
		final String hoverStyle = isDark
				? "-fx-background-color: #3b44c0; -fx-background-radius: 18; -fx-background-insets: 0;-fx-border-color: rgba(255,255,255,0.30); -fx-border-width: 1; -fx-border-radius: 18;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(71,82,227,0.88), 22, 0.4, 0, 4);"
				: "-fx-background-color: #3b42c8; -fx-background-radius: 18; -fx-background-insets: 0;-fx-padding: 8; -fx-cursor: hand;-fx-effect: dropshadow(gaussian, rgba(59,66,200,0.55), 16, 0.2, 0, 4);";
		newMsgBadge.setStyle(normalStyle);

		// Hover 效果
		newMsgBadge.setOnMouseEntered(e -> newMsgBadge.setStyle(hoverStyle));
		newMsgBadge.setOnMouseExited(e -> newMsgBadge.setStyle(normalStyle));

		// 點擊：跳到最新訊息
		newMsgBadge.setOnMouseClicked(e -> jumpToLatestMessageWithRecovery());

		badgeContainer.getChildren().add(newMsgBadge);
		// The badge starts hidden; hideBadge defers to runLater, so the badge can stay visible
		// until that runs.
		hideBadge();
	}

	private void buildHistoryLoadingOverlay() {
		if (historyLoadingContainer == null) {
			return;
		}
		// Starts unmanaged and mouse-transparent so the hidden overlay takes no space and never
		// blocks clicks on messages below.
		historyLoadingContainer.setManaged(false);
		historyLoadingContainer.setVisible(false);
		historyLoadingContainer.setMouseTransparent(true);
		historyLoadingContainer.setPickOnBounds(false);
		historyLoadingContainer.setMaxSize(Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY);
		StackPane.setAlignment(historyLoadingContainer, javafx.geometry.Pos.TOP_CENTER);
		StackPane.setMargin(historyLoadingContainer, new javafx.geometry.Insets(8, 0, 0, 0));
		// The hide timer is created once here; show and hide methods skip it while it is null, so
		// they still work if this was not built.
		historyNoMoreHintHideTimer = new PauseTransition(HISTORY_NO_MORE_HINT_DURATION);
		historyNoMoreHintHideTimer.setOnFinished(event -> hideHistoryPaginationLoading());
		// Sets the label and spinner once without animation, then hides, so the first real show
		// already has text and layout.
		applyHistoryOverlayState(resolveHistoryLoadingText(), true, false);
		hideHistoryPaginationLoading();
	}

	public void showHistoryPaginationLoading() {
		if (historyLoadingContainer == null) {
			return;
		}
		Runnable showTask = () -> {
			// A pending hint hide timer must be cancelled, or it would fire and hide the spinner
			// that is about to be shown.
			if (historyNoMoreHintHideTimer != null) {
				historyNoMoreHintHideTimer.stop();
			}
			applyHistoryOverlayState(resolveHistoryLoadingText(), true, true);
		};
		if (Platform.isFxApplicationThread()) {
			showTask.run();
		} else {
			Platform.runLater(showTask);
		}
	}

	public void hideHistoryPaginationLoading() {
		if (historyLoadingContainer == null) {
			return;
		}
		Runnable hideTask = () -> {
			if (historyNoMoreHintHideTimer != null) {
				historyNoMoreHintHideTimer.stop();
			}
			historyLoadingContainer.setVisible(false);
			historyLoadingContainer.setManaged(false);
			refreshMessageListPadding();
		};
		if (Platform.isFxApplicationThread()) {
			hideTask.run();
		} else {
			Platform.runLater(hideTask);
		}
	}

	private void showNoMoreHistoryHint() {
		if (historyLoadingContainer == null) {
			return;
		}
		long now = System.currentTimeMillis();
		// Throttles the "no more history" hint to one per 1200 ms window, so repeated top-of-list
		// scrolls do not restart the fade. Example: a hint at t=5000 blocks calls until t=6200.
		if (now - lastNoMoreHistoryHintAt < HISTORY_NO_MORE_HINT_DURATION.toMillis()) {
			return;
		}
		// Timestamp is taken on the calling thread before the runLater, so the throttle applies
		// even while the show task is still queued.
		lastNoMoreHistoryHintAt = now;

		Runnable showTask = () -> {
			applyHistoryOverlayState(resolveNoMoreHistoryText(), false, true);
			if (historyNoMoreHintHideTimer != null) {
				historyNoMoreHintHideTimer.stop();
				// stop then playFromStart restarts the 1200 ms hide countdown from zero instead of
				// resuming a partly elapsed one.
				historyNoMoreHintHideTimer.playFromStart();
			}
		};
		if (Platform.isFxApplicationThread()) {
			showTask.run();
		} else {
			Platform.runLater(showTask);
		}
	}

	private void applyHistoryOverlayState(String text, boolean showSpinner, boolean animate) {
		if (historyLoadingContainer == null) {
			return;
		}
		if (historyLoadingLabel != null) {
			historyLoadingLabel.setText(text);
		}
		if (historyLoadingIndicator != null) {
			historyLoadingIndicator.setVisible(showSpinner);
			historyLoadingIndicator.setManaged(showSpinner);
		}
		historyLoadingContainer.setVisible(true);
		historyLoadingContainer.setManaged(true);
		historyLoadingContainer.setOpacity(1.0);
		// Showing the overlay changes its managed state, so the message list padding is recomputed
		// to keep messages clear of it.
		refreshMessageListPadding();
		if (animate) {
			playHistoryOverlayFadeIn();
		}
	}

	private void playHistoryOverlayFadeIn() {
		if (historyLoadingContainer == null) {
			return;
		}
		FadeTransition fadeTransition = new FadeTransition(Duration.millis(180), historyLoadingContainer);
		fadeTransition.setFromValue(0.25);
		fadeTransition.setToValue(1.0);
		fadeTransition.playFromStart();
	}

	private String resolveHistoryLoadingText() {
		String value = BelieveManager.getI18nUtil().get("progress.Loading");
		return StringUtils.defaultIfBlank(value, "載入更多訊息中...");
	}

	private String resolveNoMoreHistoryText() {
		String value = BelieveManager.getI18nUtil().get("message.chatroom.history.noMore");
		return StringUtils.defaultIfBlank(value, "已載入全部訊息");
	}

	private void buildTypingIndicatorOverlay() {
		// Builds only once; a non-null typingIndicatorRow means it was already built.
		if (typingIndicatorContainer == null || typingIndicatorRow != null) {
			return;
		}
		typingIndicatorContainer.setPickOnBounds(false);
		typingIndicatorContainer.setMouseTransparent(true);

		// Negative spacing overlaps the avatars by 16 px to form a stack.
		typingAvatarStack = new HBox(-16);
		typingAvatarStack.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		typingAvatarStack.setMinHeight(40);
		typingAvatarStack.setPrefHeight(40);

		typingAnimationCard = createTypingAnimationCard();
		typingAnimationCard.getStyleClass().add("typing-animation-card");
		typingAnimationCard.setAlignment(javafx.geometry.Pos.CENTER);
		typingAnimationCard.setMinSize(48, 48);
		typingAnimationCard.setPrefSize(48, 48);
		typingAnimationCard.setMaxSize(48, 48);
		typingAnimationCard.setVisible(false);
		typingAnimationCard.setManaged(false);

		typingIndicatorRow = new HBox(8, typingAvatarStack, typingAnimationCard);
		typingIndicatorRow.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
		typingIndicatorRow.setFillHeight(false);

		typingIndicatorContainer.getChildren().setAll(typingIndicatorRow);
	}

	private StackPane createTypingAnimationCard() {
		HBox dotsRow = new HBox(5);
		dotsRow.setAlignment(javafx.geometry.Pos.CENTER);
		// Cleared first so rebuilding the card never leaves dots from an earlier card in the list
		// the timeline animates.
		typingDots.clear();
		for (int index = 0; index < 3; index++) {
			Circle dot = new Circle(3.5);
			dot.getStyleClass().add("typing-dot");
			// Dot 0 starts highlighted to match the first key frame.
			dot.setOpacity(index == 0 ? 1.0 : 0.35);
			typingDots.add(dot);
			dotsRow.getChildren().add(dot);
		}

		// Each 220 ms frame highlights the next dot; the 660 ms frame returns to dot 0 so the
		// indefinite cycle loops smoothly.
		typingDotsTimeline = new Timeline(
				new KeyFrame(Duration.ZERO, event -> animateTypingDots(0)),
				new KeyFrame(Duration.millis(220), event -> animateTypingDots(1)),
				new KeyFrame(Duration.millis(440), event -> animateTypingDots(2)),
				new KeyFrame(Duration.millis(660), event -> animateTypingDots(0)));
		typingDotsTimeline.setCycleCount(Animation.INDEFINITE);

		StackPane animationCard = new StackPane(dotsRow);
		animationCard.setMouseTransparent(true);
		return animationCard;
	}

	private void animateTypingDots(int activeIndex) {
		for (int index = 0; index < typingDots.size(); index++) {
			Circle dot = typingDots.get(index);
			boolean active = index == activeIndex;
			dot.setOpacity(active ? 1.0 : 0.32);
			dot.setTranslateY(active ? -1.5 : 0);
			dot.setScaleX(active ? 1.12 : 1.0);
			dot.setScaleY(active ? 1.12 : 1.0);
		}
	}

	/**
	 * Shows at most two avatars in typingUsers insertion order, then one count bubble for the
	 * rest. Example: five typers show two avatars and "3".
	 */
	private void refreshTypingAvatarStack() {
		if (typingAvatarStack == null) {
			return;
		}
		typingAvatarStack.getChildren().clear();
		// With no typers the stack is left empty after clearing.
		if (typingUsers.isEmpty()) {
			return;
		}

		List<String> senderIds = new ArrayList<>(typingUsers.keySet());
		int avatarLimit = Math.min(senderIds.size(), 2);
		for (int index = 0; index < avatarLimit; index++) {
			typingAvatarStack.getChildren().add(createTypingAvatarNode(senderIds.get(index)));
		}

		if (senderIds.size() > 2) {
			typingAvatarStack.getChildren().add(createTypingOverflowAvatar(senderIds.size() - 2));
		}
	}

	private StackPane createTypingAvatarNode(String senderId) {
		ImageView avatarView = new ImageView();
		avatarView.setFitWidth(43);
		avatarView.setFitHeight(43);
		avatarView.setPreserveRatio(false);
		avatarView.setSmooth(true);
		Image avatarImg = BelieveManager.getSessionManager().getCacheImageIconNonBlocking(senderId);
		// Uses the non-blocking cache so building the row never waits on an image load; missing
		// images fall back to the default avatar.
		avatarView.setImage(avatarImg != null ? avatarImg : BelieveManager.getSessionManager().getDefaultAvatarImage());

		// The clip rounds the corners to match the avatar style.
		Rectangle clip = new Rectangle(43, 43);
		clip.setArcWidth(14);
		clip.setArcHeight(14);
		avatarView.setClip(clip);

		StackPane avatarWrapper = new StackPane(avatarView);
		avatarWrapper.setAlignment(javafx.geometry.Pos.CENTER);
		avatarWrapper.setMinSize(43, 43);
		avatarWrapper.setPrefSize(43, 43);
		avatarWrapper.setMaxSize(43, 43);
		avatarWrapper.getStyleClass().add("typing-avatar");
		return avatarWrapper;
	}

	private StackPane createTypingOverflowAvatar(int overflowCount) {
		// Counts of 10 or more are capped at "9+" to fit the 43 px bubble.
		Label countLabel = new Label(overflowCount >= 10 ? "9+" : String.valueOf(overflowCount));
		countLabel.getStyleClass().add("typing-avatar-count-label");
		StackPane overflowAvatar = new StackPane(countLabel);
		overflowAvatar.setAlignment(javafx.geometry.Pos.CENTER);
		overflowAvatar.setMinSize(43, 43);
		overflowAvatar.setPrefSize(43, 43);
		overflowAvatar.setMaxSize(43, 43);
		overflowAvatar.getStyleClass().addAll("typing-avatar", "typing-avatar-count");
		return overflowAvatar;
	}

	/**
	 * The action buttons are set up before refreshMultiSelectUi so that refresh sees the final
	 * graphics and text.
	 */
	private void configureMultiSelectActionBar() {
		configureMultiSelectCancelButton();
		configureMultiSelectActionButton(multiSelectForwardButton, SVGIconUtils.createForwardIcon(),
				BelieveManager.getI18nUtil().get("message.forwardItem"));
		configureMultiSelectActionButton(multiSelectFavoriteButton, SVGIconUtils.createFavoriteIcon(),
				BelieveManager.getI18nUtil().get("message.favoriteItem"));
		configureMultiSelectActionButton(multiSelectDeleteButton, SVGIconUtils.createDeleteIcon(),
				BelieveManager.getI18nUtil().get("message.deleteItem"));
		configureForwardModeActionBar();
		refreshMultiSelectUi();
	}

	private void configureForwardModeActionBar() {
		configureForwardModeButton(forwardModeIndividualButton,
				BelieveManager.getI18nUtil().get("message.forward.mode.individual", "逐條轉發"));
		configureForwardModeButton(forwardModeMergeButton,
				BelieveManager.getI18nUtil().get("message.forward.mode.merge", "合併轉發"));
		configureForwardModeButton(forwardModeCancelButton,
				BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn", "取消"));
	}

	private void configureMultiSelectCancelButton() {
		if (multiSelectCancelButton == null) {
			return;
		}
		multiSelectCancelButton.setGraphic(null);
		multiSelectCancelButton
				.setTooltip(new Tooltip(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn")));
		multiSelectCancelButton.setAccessibleText(BelieveManager.getI18nUtil().get("message.chatroomGroup.cancelBtn"));
		multiSelectCancelButton.setFocusTraversable(false);
	}

	/**
	 * Skips silently if the button or icon is missing; the tooltip and accessible text are set
	 * only for non-blank text.
	 */
	private void configureMultiSelectActionButton(Button button, SVGPath icon, String tooltipText) {
		if (button == null || icon == null) {
			return;
		}
		icon.getStyleClass().add("multi-select-action-icon");
		icon.setScaleX(1.1);
		icon.setScaleY(1.1);
		button.setGraphic(icon);
		// Text is cleared and graphic-only display set so only the icon shows.
		button.setText(null);
		button.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		button.setFocusTraversable(false);
		if (tooltipText != null && !tooltipText.isBlank()) {
			Tooltip.install(button, new Tooltip(tooltipText));
			button.setAccessibleText(tooltipText);
		}
	}

	private void configureForwardModeButton(Button button, String text) {
		if (button == null) {
			return;
		}
		button.setText(text);
		button.setGraphic(null);
		button.setFocusTraversable(false);
		if (text != null && !text.isBlank()) {
			Tooltip.install(button, new Tooltip(text));
			button.setAccessibleText(text);
		}
	}

	/**
	 * 依目前可視範圍顯示或隱藏「回到最新」按鈕；抑制期間一律隱藏。
	 */
	private void updateJumpToLatestVisibility() {
		// While suppressed the badge is always hidden, whatever the scroll position.
		if (suppressJumpToLatestBadge) {
			hideBadge();
			return;
		}
		// Shown only when the conversation overflows the view and the last message is off screen.
		if (!isEntireConversationVisible() && !isLastMessageVisible()) {
			showBadge();
		} else {
			hideBadge();
		}
	}

	private void showBadge() {
		Platform.runLater(() -> {
			if (badgeContainer == null) {
				return;
			}
			// Visibility is rechecked inside runLater because scrolling may have changed between
			// queueing and running; a stale show request must not pop the badge over the latest
			// message.
			if (suppressJumpToLatestBadge || isEntireConversationVisible() || isLastMessageVisible()) {
				return;
			}
			// Only fades in from hidden; a second show while visible leaves opacity alone instead
			// of flashing back to zero.
			if (!badgeContainer.isVisible()) {
				badgeContainer.setOpacity(0.0);
				badgeContainer.setManaged(true);
				badgeContainer.setVisible(true);
				javafx.animation.FadeTransition ft = new javafx.animation.FadeTransition(
						javafx.util.Duration.millis(180), badgeContainer);
				ft.setFromValue(0.0);
				ft.setToValue(1.0);
				ft.play();
			}
		});
	}

	private void hideBadge() {
		Platform.runLater(() -> {
			// Already hidden means nothing to fade, so repeated hide calls do not restart the
			// animation. Visible and managed are cleared only after the fade ends so the badge
			// keeps its layout slot while fading.
			if (badgeContainer == null || !badgeContainer.isVisible()) {
				return;
			}
			javafx.animation.FadeTransition ft = new javafx.animation.FadeTransition(
					javafx.util.Duration.millis(200), badgeContainer);
			ft.setFromValue(1.0);
			ft.setToValue(0.0);
			ft.setOnFinished(e -> {
				badgeContainer.setVisible(false);
				badgeContainer.setManaged(false);
			});
			ft.play();
		});
	}
}
