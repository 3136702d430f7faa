package com.zentaria.f914.messages;
import com.zentaria.f914.chat.ChatRevChannel;
import com.zentaria.f914.config.BelieveConfig;
import com.zentaria.f914.dao.MUCBaseInforDAO;
import com.zentaria.f914.models.Channelnfor;
import com.zentaria.f914.models.MUCBaseInfor;
import com.zentaria.f914.util.BrowserUtils;
import com.zentaria.f914.util.EmojiRenderUtils;
import com.zentaria.f914.util.GroupAnnouncementSupport;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.text.TextAlignment;
import javafx.scene.text.TextFlow;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChatRoomController implements ChatRoomHandler {

    public static final Logger logger = LoggerFactory.getLogger(ChatRoomController.class);

    @FXML
    private Label chatTitle;
    @FXML
    private HBox groupAnnouncementBanner;
    @FXML
    private Label groupAnnouncementLabel;
    @FXML
    private Button groupAnnouncementExpandButton;
    @FXML
    private TextArea inputArea;
    @FXML
    private ImageView channelHomeIcon;

    private boolean groupAnnouncementExpanded = false;
    private boolean darkMode = false;
    private StackPane windowsSpriteComposerOverlay;
    private TextFlow windowsSpriteComposerFlow;
    private Rectangle windowsSpriteComposerClip;
    private ChangeListener<String> windowsSpriteComposerTextListener;
    private ChangeListener<Number> windowsSpriteComposerWidthListener;
    private ChangeListener<Number> windowsSpriteComposerHeightListener;
    private ChangeListener<Bounds> windowsSpriteComposerBoundsListener;
    private boolean windowsSpriteComposerSizeListenerBound = false;
    private boolean windowsSpriteComposerEnabled = false;
    private boolean windowsSpriteComposerRefreshPending = false;
    private String windowsSpriteComposerLastText = null;
    private boolean windowsSpriteComposerLastDarkMode = false;
    private double windowsSpriteComposerLastWidth = -1.0;
    private boolean windowsSpriteComposerLastMaskState = false;

    private static final boolean WINDOWS_SPRITE_COMPOSER_FEATURE_ENABLED =
            Boolean.parseBoolean(System.getProperty("believe.windows.spriteComposer.enabled", "true"));

    private String title;
    private boolean isGroup;
    private String roomId;

    // On Windows, draws the composer text (with emoji sprites) in an overlay on top of the native TextArea.
    private void setupWindowsSpriteComposerEditor() {
        // The overlay is built only when the feature property is on (it defaults to "true"), the
        // OS is Windows, and the input area sits directly in a StackPane. Otherwise any earlier
        // overlay and its listeners are removed.
        if (!WINDOWS_SPRITE_COMPOSER_FEATURE_ENABLED
                || !BelieveConfig.isWindows()
                || inputArea == null
                || !(inputArea.getParent() instanceof StackPane)) {
            teardownWindowsSpriteComposerEditor();
            windowsSpriteComposerEnabled = false;
            return;
        }

        StackPane shell = (StackPane) inputArea.getParent();
        windowsSpriteComposerEnabled = true;

        // The flow and overlay are reused across repeated setup calls. The overlay is
        // mouse-transparent, so clicks and caret placement still reach the TextArea beneath.
        if (windowsSpriteComposerFlow == null) {
            windowsSpriteComposerFlow = new TextFlow();
            windowsSpriteComposerFlow.setLineSpacing(0);
            windowsSpriteComposerFlow.setTextAlignment(TextAlignment.LEFT);
            windowsSpriteComposerFlow.setMouseTransparent(true);
            windowsSpriteComposerFlow.setPickOnBounds(false);
        }
        if (windowsSpriteComposerOverlay == null) {
            windowsSpriteComposerOverlay = new StackPane(windowsSpriteComposerFlow);
            windowsSpriteComposerOverlay.setMouseTransparent(true);
            windowsSpriteComposerOverlay.setPickOnBounds(false);
            windowsSpriteComposerOverlay.setManaged(false);
            StackPane.setAlignment(windowsSpriteComposerFlow, Pos.TOP_LEFT);
            StackPane.setMargin(windowsSpriteComposerFlow, new Insets(8, 6, 8, 6));
            windowsSpriteComposerClip = new Rectangle();
            windowsSpriteComposerOverlay.setClip(windowsSpriteComposerClip);
        } else if (windowsSpriteComposerOverlay.getParent() != null
                && windowsSpriteComposerOverlay.getParent() != shell) {
            ((Pane) windowsSpriteComposerOverlay.getParent()).getChildren().remove(windowsSpriteComposerOverlay);
        }
        if (!shell.getChildren().contains(windowsSpriteComposerOverlay)) {
            shell.getChildren().add(windowsSpriteComposerOverlay);
        }

        // The text listener is replaced on every setup, so repeated calls never stack duplicate
        // listeners.
        if (windowsSpriteComposerTextListener != null) {
            inputArea.textProperty().removeListener(windowsSpriteComposerTextListener);
        }
        windowsSpriteComposerTextListener = (obs, oldValue, newValue) ->
                requestWindowsSpriteComposerOverlayRefresh();
        inputArea.textProperty().addListener(windowsSpriteComposerTextListener);
        // The size and bounds listeners are attached once, guarded by the flag, until teardown
        // clears it.
        if (!windowsSpriteComposerSizeListenerBound) {
            windowsSpriteComposerWidthListener = (obs, oldValue, newValue) ->
                    requestWindowsSpriteComposerOverlayRefresh();
            windowsSpriteComposerHeightListener = (obs, oldValue, newValue) ->
                    requestWindowsSpriteComposerOverlayRefresh();
            inputArea.widthProperty().addListener(windowsSpriteComposerWidthListener);
            inputArea.heightProperty().addListener(windowsSpriteComposerHeightListener);
            windowsSpriteComposerBoundsListener = (obs, oldValue, newValue) ->
                    requestWindowsSpriteComposerOverlayRefresh();
            inputArea.boundsInParentProperty().addListener(windowsSpriteComposerBoundsListener);
            windowsSpriteComposerSizeListenerBound = true;
        }

        applyComposerThemeStyle(darkMode);
    }

    /**
     * Undoes setup: it detaches the listeners and the overlay and resets the cached render state,
     * so the next setup starts from scratch.
     */
    private void teardownWindowsSpriteComposerEditor() {
        if (inputArea != null) {
            if (windowsSpriteComposerTextListener != null) {
                inputArea.textProperty().removeListener(windowsSpriteComposerTextListener);
                windowsSpriteComposerTextListener = null;
            }
            if (windowsSpriteComposerSizeListenerBound) {
                if (windowsSpriteComposerWidthListener != null) {
                    inputArea.widthProperty().removeListener(windowsSpriteComposerWidthListener);
                }
                if (windowsSpriteComposerHeightListener != null) {
                    inputArea.heightProperty().removeListener(windowsSpriteComposerHeightListener);
                }
                if (windowsSpriteComposerBoundsListener != null) {
                    inputArea.boundsInParentProperty().removeListener(windowsSpriteComposerBoundsListener);
                }
                windowsSpriteComposerWidthListener = null;
                windowsSpriteComposerHeightListener = null;
                windowsSpriteComposerBoundsListener = null;
                windowsSpriteComposerSizeListenerBound = false;
            }
        }
        if (windowsSpriteComposerOverlay != null && windowsSpriteComposerOverlay.getParent() instanceof Pane) {
            ((Pane) windowsSpriteComposerOverlay.getParent()).getChildren().remove(windowsSpriteComposerOverlay);
        }
        // These are nulled even when the overlay had no Pane parent, so setup always rebuilds
        // them.
        windowsSpriteComposerOverlay = null;
        windowsSpriteComposerFlow = null;
        windowsSpriteComposerClip = null;
        windowsSpriteComposerLastText = null;
        windowsSpriteComposerLastWidth = -1.0;
        windowsSpriteComposerLastMaskState = false;
        windowsSpriteComposerRefreshPending = false;
    }

    /**
     * Coalesces a burst of text, size and bounds changes into one refresh on the FX thread. The
     * pending flag is cleared before the refresh runs, so a change made during the refresh
     * schedules another pass.
     */
    private void requestWindowsSpriteComposerOverlayRefresh() {
        if (windowsSpriteComposerRefreshPending) {
            return;
        }
        windowsSpriteComposerRefreshPending = true;
        Platform.runLater(() -> {
            windowsSpriteComposerRefreshPending = false;
            refreshWindowsSpriteComposerOverlay();
        });
    }

    private void refreshWindowsSpriteComposerOverlay() {
        if (!windowsSpriteComposerEnabled || windowsSpriteComposerFlow == null || inputArea == null) {
            return;
        }
        if (!(inputArea.getParent() instanceof StackPane) || windowsSpriteComposerOverlay == null || windowsSpriteComposerClip == null) {
            return;
        }
        StackPane shell = (StackPane) inputArea.getParent();
        Bounds inputBounds = inputArea.getBoundsInParent();
        double overlayWidth = Math.max(0, inputBounds.getWidth());
        double overlayHeight = Math.max(0, inputBounds.getHeight());

        // The overlay is unmanaged, so the StackPane never lays it out. It has to be placed and
        // sized by hand over the input area's bounds in the shared parent, and the clip keeps
        // content inside that box.
        windowsSpriteComposerOverlay.resizeRelocate(
                inputBounds.getMinX(),
                inputBounds.getMinY(),
                overlayWidth,
                overlayHeight);
        windowsSpriteComposerClip.setWidth(overlayWidth);
        windowsSpriteComposerClip.setHeight(overlayHeight);

        // Puts the overlay back if something removed it from the shell since setup.
        if (!shell.getChildren().contains(windowsSpriteComposerOverlay)) {
            shell.getChildren().add(windowsSpriteComposerOverlay);
        }

        String text = StringUtils.defaultString(inputArea.getText());
        boolean shouldMaskNow = shouldMaskNativeInputText();
        // The input area style is applied again only when the masking decision flips, not on every
        // refresh.
        if (shouldMaskNow != windowsSpriteComposerLastMaskState) {
            applyComposerInputAreaStyle(darkMode);
        }
        // An empty composer hides the overlay and resets the cached width to -1. The next
        // non-empty text then always misses the cache and builds fresh nodes.
        if (text.isEmpty()) {
            windowsSpriteComposerOverlay.setVisible(false);
            windowsSpriteComposerFlow.getChildren().clear();
            windowsSpriteComposerLastText = text;
            windowsSpriteComposerLastWidth = -1.0;
            return;
        }
        windowsSpriteComposerOverlay.setVisible(true);
        // The 16 matches the left and right margins of 6 set on the flow plus 2 more. For example,
        // an overlay 400 wide gives a flow 384 wide. The result is floored at 0 for very narrow
        // inputs.
        double flowWidth = Math.max(0, overlayWidth - 16);
        // Rebuilding emoji nodes costs more than this check. Same text, same theme and a width
        // change under half a pixel keep the current nodes, so small layout jitter never triggers
        // a rebuild.
        if (Objects.equals(text, windowsSpriteComposerLastText)
                && windowsSpriteComposerLastDarkMode == darkMode
                && Math.abs(flowWidth - windowsSpriteComposerLastWidth) < 0.5) {
            return;
        }
        windowsSpriteComposerLastText = text;
        windowsSpriteComposerLastDarkMode = darkMode;
        windowsSpriteComposerLastWidth = flowWidth;
        windowsSpriteComposerFlow.getChildren().clear();
        windowsSpriteComposerFlow.setPrefWidth(flowWidth);

        Font inputFont = inputArea.getFont();
        // These values apply only when the input area reports no font.
        double fontSize = inputFont == null ? 15.0 : inputFont.getSize();
        String fontFamily = inputFont == null ? "Segoe UI" : inputFont.getFamily();
        // Escapes double quotes so the family name stays inside the quoted CSS string built below.
        String safeFontFamily = fontFamily.replace("\"", "\\\"");
        String textStyle;
        if (darkMode) {
            // Locale.ROOT keeps the decimal separator a dot, so a size like 15.0 is written
            // "15.0px" and never "15,0px", which CSS would reject.
            textStyle = String.format(Locale.ROOT,
                    "-fx-fill: rgba(255,255,255,0.9); -fx-font-size: %.1fpx; -fx-font-family: \"%s\";",
                    fontSize, safeFontFamily);
        } else {
            textStyle = String.format(Locale.ROOT,
                    "-fx-fill: #1f2937; -fx-font-size: %.1fpx; -fx-font-family: \"%s\";",
                    fontSize, safeFontFamily);
        }

        // Text without emoji candidates skips sprite conversion and is drawn as a single Text node
        // in the same style.
        if (!EmojiRenderUtils.containsEmojiCandidate(text)) {
            Text fallback = new Text(text);
            fallback.setStyle(textStyle);
            windowsSpriteComposerFlow.getChildren().setAll(fallback);
            return;
        }

        List<Node> nodes = EmojiRenderUtils.toEmojiNodes(text, 16d, textStyle);
        // If conversion yields nothing, the plain text is shown as it is rather than leaving the
        // overlay blank.
        if (nodes == null || nodes.isEmpty()) {
            Text fallback = new Text(text);
            fallback.setStyle(textStyle);
            windowsSpriteComposerFlow.getChildren().setAll(fallback);
            return;
        }
        windowsSpriteComposerFlow.getChildren().setAll(nodes);
    }

    public void updateTitle(String title) {
        this.title = title;
        refreshDisplayedTitle();
    }

    /**
     * Labels must be changed on the FX thread. Off that thread, the same updates are posted with
     * runLater.
     */
    private void refreshDisplayedTitle() {
        String visibleTitle = resolveVisibleChatTitle(title);
        if (Platform.isFxApplicationThread()) {
            chatTitle.setText(visibleTitle);
            refreshChannelHomeButton();
            refreshGroupAnnouncementBanner();
            return;
        }
        Platform.runLater(() -> {
            chatTitle.setText(visibleTitle);
            refreshChannelHomeButton();
            refreshGroupAnnouncementBanner();
        });
    }

    private void refreshChannelHomeButton() {
        if (channelHomeIcon == null) {
            return;
        }
        String dialogHomeUrl = resolveChannelDialogHomeUrl();
        // The home icon is shown, laid out and enabled only for a channel room with a non-blank
        // URL. The trimmed URL is kept as user data for the click handler.
        boolean visible = isChannelRoom() && StringUtils.isNotBlank(dialogHomeUrl);
        channelHomeIcon.setVisible(visible);
        channelHomeIcon.setManaged(visible);
        channelHomeIcon.setDisable(!visible);
        channelHomeIcon.setUserData(visible ? dialogHomeUrl.trim() : null);
    }

    private void refreshChannelHomeIconGraphic(boolean useDarkTheme) {
        if (channelHomeIcon == null) {
            return;
        }
        channelHomeIcon.setImage(createChannelHomeIconImage(useDarkTheme));
    }

    private WritableImage createChannelHomeIconImage(boolean useDarkTheme) {
        Group rawIconGroup = new Group();
        if (useDarkTheme) {
            rawIconGroup.getChildren().add(createSvgPath(
                    "M22.193,14.009C22.265,14.027 22.336,14.054 22.401,14.089C22.447,14.103 22.493,14.121 22.536,14.142L29.536,18.578C29.69,18.677 29.813,18.817 29.893,18.982C29.972,19.147 30.004,19.331 29.985,19.514C29.987,19.54 30.004,19.562 30,19.587V28.009C30,28.537 29.79,29.043 29.417,29.416C29.044,29.789 28.538,30 28.011,30H26V25C26,23.343 24.657,22 23,22H21C19.343,22 18,23.343 18,25V30H16C15.47,30 14.961,29.789 14.586,29.414C14.211,29.039 14,28.529 14,27.998V19.589C14,19.563 14.016,19.54 14.016,19.514C13.997,19.331 14.029,19.147 14.108,18.982C14.188,18.817 14.311,18.677 14.465,18.578L21.465,14.142C21.505,14.123 21.546,14.106 21.589,14.093C21.659,14.055 21.734,14.027 21.812,14.008C21.87,14 21.93,13.999 21.988,14.003C22.056,13.998 22.126,13.999 22.193,14.009ZM23,24C23.552,24 24,24.448 24,25V30H20V25C20,24.448 20.448,24 21,24H23Z",
                    Color.WHITE));
        } else {
            Color frameColor = Color.web("#333333");
            rawIconGroup.getChildren().addAll(
                    createSvgPath("M15,19.667L22,15L29,19.667V29H15V19.667Z", frameColor),
                    createSvgPath(
                            "M29.985,19.514C30.004,19.332 29.972,19.148 29.892,18.982C29.813,18.817 29.69,18.677 29.536,18.578L22.536,14.141C22.492,14.121 22.447,14.103 22.401,14.089C22.335,14.054 22.265,14.028 22.193,14.009C22.125,14 22.056,13.998 21.988,14.003C21.929,13.999 21.87,14 21.812,14.008C21.734,14.027 21.66,14.056 21.589,14.093C21.547,14.106 21.505,14.122 21.465,14.141L14.465,18.578C14.311,18.677 14.188,18.817 14.109,18.982C14.029,19.148 13.997,19.332 14.016,19.514C14.016,19.54 14,19.563 14,19.589V27.998C14,28.529 14.211,29.038 14.586,29.414C14.961,29.789 15.47,30 16,30H28.011C28.538,30 29.044,29.789 29.417,29.416C29.79,29.043 30,28.537 30,28.009V19.587C30.004,19.562 29.987,19.54 29.985,19.514ZM23.004,27.996H21.004V24.092H23.004V27.996ZM25.004,27.996V24.092C25.004,23.561 24.793,23.052 24.418,22.676C24.043,22.301 23.534,22.09 23.004,22.09H21.004C20.474,22.09 19.965,22.301 19.59,22.676C19.215,23.052 19.004,23.561 19.004,24.092V27.996H16.004V19.97L22.004,16.166L28.004,19.97L28.014,27.995L25.004,27.996Z",
                            frameColor),
                    createSvgPath(
                            "M21,24C20.448,24 20,24.448 20,25V30H18V25C18,23.343 19.343,22 21,22H23C24.657,22 26,23.343 26,25V30H24V25C24,24.448 23.552,24 23,24H21Z",
                            Color.WHITE));
        }

        // Scales the icon to fit a 25x25 box, keeping its aspect ratio, then centres it with a 1.5
        // inset inside the 28x28 snapshot. For example, a path 16 wide and 16 high gives a scale
        // of 25/16 = 1.5625. The max with 1.0 avoids division by zero for empty bounds.
        Bounds iconBounds = rawIconGroup.getLayoutBounds();
        double availableSize = 25.0;
        double scale = Math.min(
                availableSize / Math.max(iconBounds.getWidth(), 1.0),
                availableSize / Math.max(iconBounds.getHeight(), 1.0));
        double scaledWidth = iconBounds.getWidth() * scale;
        double scaledHeight = iconBounds.getHeight() * scale;
        rawIconGroup.setScaleX(scale);
        rawIconGroup.setScaleY(scale);
        rawIconGroup.setTranslateX(1.5 + (availableSize - scaledWidth) / 2.0 - iconBounds.getMinX() * scale);
        rawIconGroup.setTranslateY(1.5 + (availableSize - scaledHeight) / 2.0 - iconBounds.getMinY() * scale);

        Group iconGroup = new Group(rawIconGroup);
        SnapshotParameters parameters = new SnapshotParameters();
        // A transparent fill keeps the snapshot background clear instead of white.
        parameters.setFill(Color.TRANSPARENT);
        return iconGroup.snapshot(parameters, new WritableImage(28, 28));
    }

    private SVGPath createSvgPath(String pathData, Color fillColor) {
        SVGPath svgPath = new SVGPath();
        svgPath.setContent(pathData);
        svgPath.setFill(fillColor);
        return svgPath;
    }

    private String resolveChannelDialogHomeUrl() {
        if (!isChannelRoom()) {
            return "";
        }
        try {
            // A URL on pending channel info takes priority over stored channel info. Any failure
            // is logged at debug and treated as no URL.
            Channelnfor pendingInfo = ChatRevChannel.peekPendingChannelInfo(roomId);
            if (pendingInfo != null && StringUtils.isNotBlank(pendingInfo.getDialogHomeUrl())) {
                return pendingInfo.getDialogHomeUrl();
            }
            Channelnfor channelnfor = ChatRevChannel.getChannelInforNonBlocking(roomId);
            return channelnfor == null || !StringUtils.isNotBlank(channelnfor.getDialogHomeUrl())
                    ? ""
                    : channelnfor.getDialogHomeUrl();
        } catch (Exception ex) {
            logger.debug("resolveChannelDialogHomeUrl failed roomId={}", roomId, ex);
            return "";
        }
    }

    private void openChannelDialogHomeUrl() {
        // Reads the URL set by refreshChannelHomeButton, so the click opens what the icon last
        // showed.
        String dialogHomeUrl = channelHomeIcon == null || channelHomeIcon.getUserData() == null
                ? ""
                : String.valueOf(channelHomeIcon.getUserData()).trim();
        if (StringUtils.isBlank(dialogHomeUrl)) {
            logger.info("[BelieveTrace][ChannelDialogHome][open] skipped roomId={} reason=empty_url", roomId);
            return;
        }
        logger.info("[BelieveTrace][ChannelDialogHome][open] roomId={} url={}", roomId, dialogHomeUrl);
        BrowserUtils.openLink(dialogHomeUrl);
    }

    public void refreshGroupAnnouncementBanner() {
        Runnable refreshTask = () -> {
            if (groupAnnouncementBanner == null || groupAnnouncementLabel == null) {
                return;
            }
            String announcement = resolveGroupAnnouncementText();
            boolean visible = StringUtils.isNotBlank(announcement);
            groupAnnouncementBanner.setVisible(visible);
            groupAnnouncementBanner.setManaged(visible);
            groupAnnouncementLabel.setText(visible ? announcement : "");
            // Each refresh collapses the banner again, even if it was expanded before.
            groupAnnouncementExpanded = false;
            updateGroupAnnouncementBannerLayout();
        };
        if (Platform.isFxApplicationThread()) {
            refreshTask.run();
        } else {
            Platform.runLater(refreshTask);
        }
    }

    private String resolveGroupAnnouncementText() {
        // Announcements are shown only for groups whose room id is non-blank and does not start
        // with "public_". Lookup errors result in no banner.
        if (!isGroup || StringUtils.isBlank(roomId) || roomId.startsWith("public_")) {
            return "";
        }
        try {
            MUCBaseInfor mucBaseInfor = MUCBaseInforDAO.findByRoomJid(roomId);
            String description = mucBaseInfor == null ? "" : mucBaseInfor.getDescription();
            return normalizeGroupAnnouncementText(description);
        } catch (Exception ex) {
            logger.debug("resolveGroupAnnouncementText failed roomId={}", roomId, ex);
            return "";
        }
    }

    private String normalizeGroupAnnouncementText(String description) {
        return GroupAnnouncementSupport.extractDisplayText(description, logger, roomId);
    }

    @FXML
    private void handleGroupAnnouncementBannerToggle() {
        // The toggle does nothing unless the expand button is currently shown, meaning the text
        // exceeds three lines.
        if (groupAnnouncementExpandButton == null || !groupAnnouncementExpandButton.isVisible()) {
            return;
        }
        groupAnnouncementExpanded = !groupAnnouncementExpanded;
        updateGroupAnnouncementBannerLayout();
    }

    private void updateGroupAnnouncementBannerLayout() {
        if (groupAnnouncementBanner == null || groupAnnouncementLabel == null || groupAnnouncementExpandButton == null) {
            return;
        }
        // A hidden or empty banner clears the height limit and hides the button right away, with
        // no layout measurement needed.
        if (!groupAnnouncementBanner.isManaged() || StringUtils.isBlank(groupAnnouncementLabel.getText())) {
            groupAnnouncementLabel.setMaxHeight(Region.USE_COMPUTED_SIZE);
            groupAnnouncementExpandButton.setVisible(false);
            groupAnnouncementExpandButton.setManaged(false);
            return;
        }
        // Measurement is deferred to a later pulse so the label has a scene and a width. If either
        // is still missing, the layout is left unchanged.
        Platform.runLater(() -> {
            if (groupAnnouncementBanner.getScene() == null) {
                return;
            }
            double wrappingWidth = resolveGroupAnnouncementWrappingWidth();
            if (wrappingWidth <= 0) {
                return;
            }
            double lineHeight = computeLabelLineHeight(groupAnnouncementLabel);
            if (lineHeight <= 0) {
                groupAnnouncementLabel.setMaxHeight(Region.USE_COMPUTED_SIZE);
                return;
            }
            int lineCount = computeWrappedLineCount(groupAnnouncementLabel, wrappingWidth, lineHeight);
            // Text over three lines can be expanded. When collapsed, the label is capped at three
            // lines plus 2px. For example, a line height of 20 gives ceil(60) + 2 = 62.
            boolean expandable = lineCount > 3;
            groupAnnouncementExpandButton.setManaged(expandable);
            groupAnnouncementExpandButton.setVisible(expandable);
            // The button is rotated -90 when expanded and 90 when collapsed.
            groupAnnouncementExpandButton.setRotate(groupAnnouncementExpanded ? -90 : 90);
            groupAnnouncementBanner.setCursor(expandable ? Cursor.HAND : Cursor.DEFAULT);
            if (expandable && !groupAnnouncementExpanded) {
                groupAnnouncementLabel.setMaxHeight(Math.ceil(lineHeight * 3) + 2);
            } else {
                groupAnnouncementLabel.setMaxHeight(Region.USE_COMPUTED_SIZE);
            }
        });
    }

}
