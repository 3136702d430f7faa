package com.zentaria.f914.sip;
import com.zentaria.f914.models.SipCallRecordInfo;
import com.zentaria.f914.util.TextInputContextMenuSupport;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;

import org.apache.commons.lang3.StringUtils;

public class SipController {

    @FXML
    private BorderPane rootPane;
    @FXML
    private StackPane leftStackPane;
    @FXML
    private TextField searchField;
    @FXML
    private Button dialPadToggleButton;
    @FXML
    private Button dialPadFloatingButton;
    @FXML
    private ToggleButton tabAllButton;
    @FXML
    private ToggleButton tabMissedButton;
    @FXML
    private ToggleButton tabNotesButton;
    @FXML
    private ListView<SipCallRecordInfo> recordsListView;
    @FXML
    private VBox dialPadPane;
    @FXML
    private HBox dialPadHeader;
    @FXML
    private ImageView dialRangeAvatarImage;
    @FXML
    private TextField dialNumberField;
    @FXML
    private Button dialOverlayCloseButton;
    @FXML
    private Button dialDeleteButton;
    @FXML
    private Button dialCallButton;
    @FXML
    private ImageView detailAvatarImage;
    @FXML
    private Button detailCallButton;
    @FXML
    private Button detailMessageButton;
    @FXML
    private Button detailAddFriendButton;
    @FXML
    private Button detailAddNoteButton;
    @FXML
    private Button detailEditNoteButton;
    @FXML
    private Button detailDeleteNoteButton;
    @FXML
    private Button detailNoteSaveButton;
    @FXML
    private Button detailNoteCancelButton;
    private final StringBuilder dialInput = new StringBuilder();
    private ToggleGroup tabGroup;
    private StackPane externalRightPane;
    private StackPane dialPadOverlayHost;
    private final EventHandler<MouseEvent> dialPadDismissMouseHandler = this::handleDialPadDismissMousePressed;
    private double dialPadDragAnchorSceneX;
    private double dialPadDragAnchorSceneY;
    private double dialPadDragStartX;
    private double dialPadDragStartY;
    private boolean dialPadDragArmed;
    private boolean dialPadDragMoved;
    private boolean dialPadOverlayHostDismissInstalled;
    private boolean dialPadOverlayPositionInitialized;

    /**
     * 配置拨号键盘悬浮窗布局。
     */
    private void configureDialPadOverlayLayout() {
        if (dialPadPane == null) {
            return;
        }
        dialPadPane.setMaxHeight(Region.USE_COMPUTED_SIZE);
        StackPane.setAlignment(dialPadPane, Pos.TOP_CENTER);
    }

    /**
     * 初始化拨号键盘标题区拖动能力。
     */
    private void setupDialPadDragBehavior() {
        if (dialPadPane == null || dialPadHeader == null) {
            return;
        }
        dialPadPane.setPickOnBounds(true);
        dialPadHeader.setPickOnBounds(true);
        dialPadPane.addEventFilter(MouseEvent.MOUSE_PRESSED, this::handleDialPadDragPressed);
        dialPadPane.addEventFilter(MouseEvent.MOUSE_DRAGGED, this::handleDialPadDragDragged);
        dialPadPane.addEventFilter(MouseEvent.MOUSE_RELEASED, this::handleDialPadDragReleased);
        installDialPadBoundsListeners(leftStackPane);
        dialPadPane.layoutBoundsProperty().addListener((obs, oldValue, newValue) -> _lambda$setupDialPadDragBehavior$9(obs, oldValue, newValue));
    }

    /**
     * 让面板随工作区尺寸变化后重新校正位置。
     *
     * @param region 工作区节点
     */
    private void installDialPadBoundsListeners(Region region) {
        if (region == null) {
            return;
        }
        region.widthProperty().addListener((obs, oldValue, newValue) -> _lambda$installDialPadBoundsListeners$10(obs, oldValue, newValue));
        region.heightProperty().addListener((obs, oldValue, newValue) -> _lambda$installDialPadBoundsListeners$11(obs, oldValue, newValue));
    }

    /**
     * 记录拨号悬浮窗拖动的起始位置。
     *
     * @param event 鼠标按下事件
     */
    private void handleDialPadDragPressed(MouseEvent event) {
        if (event == null || !event.isPrimaryButtonDown() || !dialPadPane.isVisible()) {
            return;
        }
        // Only presses on bare panel area start a drag; presses on buttons, text fields or combo
        // boxes fall through so their own input keeps working.
        Node target = event.getPickResult() == null ? null : event.getPickResult().getIntersectedNode();
        if (!isDraggableDialPadTarget(target)) {
            return;
        }
        // The anchor is taken in scene coordinates, which do not change when the panel itself
        // moves; local coordinates would shift under the cursor during the drag.
        dialPadDragAnchorSceneX = event.getSceneX();
        dialPadDragAnchorSceneY = event.getSceneY();
        // The start position is read from layoutX/Y when the panel sits on the shared host and
        // from translateX/Y otherwise, matching whatever moveDialPadOverlayTo writes in each mode.
        dialPadDragStartX = getDialPadOverlayX();
        dialPadDragStartY = getDialPadOverlayY();
        dialPadDragArmed = true;
        dialPadDragMoved = false;
        // Consuming the press stops the panel or its ancestors from handling it as an ordinary
        // click once a drag is armed.
        event.consume();
    }

    /**
     * 只允许拖动空白面板区域，避免劫持按钮输入。
     *
     * @param target 鼠标命中的节点
     * @return true 表示可以拖动
     */
    private boolean isDraggableDialPadTarget(Node target) {
        if (!isInsideDialPad(target)) {
            return false;
        }
        Node current = target;
        while (current != null && current != dialPadPane) {
            if (current instanceof ButtonBase || current instanceof TextField || current instanceof ComboBox<?>) {
                return false;
            }
            current = current.getParent();
        }
        return true;
    }

    /**
     * 根据鼠标拖动量更新面板位置，面板跟随鼠标移动。
     *
     * @param event 鼠标拖动事件
     */
    private void handleDialPadDragDragged(MouseEvent event) {
        if (event == null || !dialPadDragArmed || !dialPadPane.isVisible()) {
            return;
        }
        double deltaX = event.getSceneX() - dialPadDragAnchorSceneX;
        double deltaY = event.getSceneY() - dialPadDragAnchorSceneY;
        // Movement of 2 pixels or less on both axes is treated as jitter, so a plain click is not
        // counted as a drag and its release is not swallowed.
        if (Math.abs(deltaX) > 2 || Math.abs(deltaY) > 2) {
            dialPadDragMoved = true;
        }
        // The new position is the start position plus the total cursor offset, not the last step's
        // offset, so rounding errors do not build up. For example, a start of 100 and a cursor 30
        // pixels right of the anchor gives 130.
        moveDialPadOverlayTo(dialPadDragStartX + deltaX, dialPadDragStartY + deltaY);
        event.consume();
    }

    /**
     * 拖动结束后保留位置；若刚拖动过，消费释放事件避免误触发按钮。
     *
     * @param event 鼠标释放事件
     */
    private void handleDialPadDragReleased(MouseEvent event) {
        if (!dialPadDragArmed) {
            return;
        }
        dialPadDragArmed = false;
        // The panel is clamped once more on release, so it ends inside the work area even if
        // bounds changed during the drag.
        keepDialPadOverlayInsideBounds();
        // The release is consumed only after real movement, so a drag that ends over a button does
        // not fire that button, while a plain click still does.
        if (dialPadDragMoved && event != null) {
            event.consume();
        }
        dialPadDragMoved = false;
    }

    /**
     * 将拨号面板限制在工作区内，避免拖出可操作范围。
     */
    private void keepDialPadOverlayInsideBounds() {
        if (dialPadPane == null || !dialPadPane.isVisible()) {
            return;
        }
        moveDialPadOverlayTo(getDialPadOverlayX(), getDialPadOverlayY());
    }

    private void moveDialPadOverlayTo(double translateX, double translateY) {
        if (isDialPadInWorkspaceOverlay()) {
            moveDialPadOverlayInWorkspaceTo(translateX, translateY);
        } else {
            moveDialPadOverlayInLeftPaneTo(translateX, translateY);
        }
    }

    /**
     * 以左右两栏合并后的区域为边界移动拨号面板。
     *
     * @param layoutX 水平布局位置
     * @param layoutY 竖直布局位置
     */
    private void moveDialPadOverlayInWorkspaceTo(double layoutX, double layoutY) {
        if (dialPadPane == null || dialPadOverlayHost == null) {
            return;
        }
        Bounds dragBounds = resolveDialPadDragBoundsInHost();
        Bounds paneBounds = dialPadPane.getLayoutBounds();
        double paneWidth = resolveRegionWidth(dialPadPane, paneBounds);
        double paneHeight = resolveRegionHeight(dialPadPane, paneBounds);
        // If the bounds or the panel size cannot be measured yet, for example before the first
        // layout pass, only negative coordinates are blocked. Translate is reset because in this
        // mode the position lives entirely in layoutX/Y.
        if (dragBounds == null || paneWidth <= 0 || paneHeight <= 0) {
            dialPadPane.setLayoutX(Math.max(0, layoutX));
            dialPadPane.setLayoutY(Math.max(0, layoutY));
            dialPadPane.setTranslateX(0);
            dialPadPane.setTranslateY(0);
            return;
        }
        // An 8 pixel margin is kept on every side. For example, with drag bounds from 0 to 1000
        // wide and a panel 300 wide, layoutX is kept within 8 to 692.
        double minX = dragBounds.getMinX() + 8;
        double minY = dragBounds.getMinY() + 8;
        double maxX = dragBounds.getMaxX() - paneWidth - 8;
        double maxY = dragBounds.getMaxY() - paneHeight - 8;
        // Math.max(minX, maxX) covers a panel wider than the area: the range collapses to the
        // minimum, so the panel stays pinned to the top-left margin.
        dialPadPane.setLayoutX(clamp(layoutX, minX, Math.max(minX, maxX)));
        dialPadPane.setLayoutY(clamp(layoutY, minY, Math.max(minY, maxY)));
        dialPadPane.setTranslateX(0);
        dialPadPane.setTranslateY(0);
    }

    /**
     * 以左侧工作区为边界移动传统叠加面板。
     *
     * @param translateX 水平平移量
     * @param translateY 竖直平移量
     */
    private void moveDialPadOverlayInLeftPaneTo(double translateX, double translateY) {
        if (dialPadPane == null || leftStackPane == null) {
            return;
        }
        Bounds containerBounds = leftStackPane.getLayoutBounds();
        Bounds paneBounds = dialPadPane.getLayoutBounds();
        double containerWidth = containerBounds == null ? 0 : containerBounds.getWidth();
        double containerHeight = containerBounds == null ? 0 : containerBounds.getHeight();
        double paneWidth = resolveRegionWidth(dialPadPane, paneBounds);
        double paneHeight = resolveRegionHeight(dialPadPane, paneBounds);
        // Without usable sizes the requested offsets are used unchanged, except that the panel is
        // never moved above its top-centre anchor.
        if (containerWidth <= 0 || containerHeight <= 0 || paneWidth <= 0 || paneHeight <= 0) {
            dialPadPane.setTranslateX(translateX);
            dialPadPane.setTranslateY(Math.max(0, translateY));
            return;
        }
        // In this mode the panel is aligned TOP_CENTER, so translateX is measured from the centred
        // position. For example, a 400-wide pane with a 300-wide panel gives centredLeft 50, so
        // translateX is kept within -42 to 42.
        double centeredLeft = (containerWidth - paneWidth) / 2;
        double maxLeft = Math.max(0, centeredLeft - 8);
        double minLeft = -maxLeft;
        // The top anchor is 0 because the panel is pinned to the top edge. maxTop keeps an 8 pixel
        // margin at the bottom and stays at least 0 when the panel is taller than the pane.
        double maxTop = Math.max(0, containerHeight - paneHeight - 8);
        dialPadPane.setTranslateX(clamp(translateX, minLeft, maxLeft));
        dialPadPane.setTranslateY(clamp(translateY, 0, maxTop));
    }

    private double getDialPadOverlayX() {
        return isDialPadInWorkspaceOverlay() ? dialPadPane.getLayoutX() : dialPadPane.getTranslateX();
    }

    private double getDialPadOverlayY() {
        return isDialPadInWorkspaceOverlay() ? dialPadPane.getLayoutY() : dialPadPane.getTranslateY();
    }

    private boolean isDialPadInWorkspaceOverlay() {
        // The mode is worked out from the panel's actual parent, not from a flag, so the readers
        // and movers always agree once the panel has been moved to another parent.
        return dialPadPane != null && dialPadOverlayHost != null && dialPadPane.getParent() == dialPadOverlayHost;
    }

    /**
     * 注入右侧内容容器后，把拨号面板重新放到左右两栏的公共父节点上。
     */
    private void ensureDialPadOverlayHost() {
        if (dialPadPane == null || externalRightPane == null) {
            return;
        }
        // The panel is moved only when the layout is right pane → GridPane → StackPane. Any other
        // structure leaves it in the left pane.
        if (!(externalRightPane.getParent() instanceof GridPane mainGrid)
                || !(mainGrid.getParent() instanceof StackPane host)) {
            return;
        }
        dialPadOverlayHost = host;
        installSipStylesheet(host);
        installDialPadBoundsListeners(host);
        installDialPadBoundsListeners(externalRightPane);
        // The host can be found again on later calls, and the flag stops the dismiss filter from
        // being added twice.
        if (!dialPadOverlayHostDismissInstalled) {
            host.addEventFilter(MouseEvent.MOUSE_PRESSED, dialPadDismissMouseHandler);
            dialPadOverlayHostDismissInstalled = true;
        }
        // The listeners above are still installed on repeat calls, but a panel that is already on
        // the host is not reset.
        if (dialPadPane.getParent() == host) {
            return;
        }
        if (dialPadPane.getParent() instanceof Pane parentPane) {
            parentPane.getChildren().remove(dialPadPane);
        }
        // Unmanaged, the host StackPane no longer lays the panel out, so its layoutX/Y values are
        // kept and can act as the drag position. TOP_LEFT makes those values absolute within the
        // host.
        dialPadPane.setManaged(false);
        dialPadPane.setTranslateX(0);
        dialPadPane.setTranslateY(0);
        StackPane.setAlignment(dialPadPane, Pos.TOP_LEFT);
        host.getChildren().add(dialPadPane);
        // Resetting this flag makes the next initializeDialPadOverlayPositionIfNeeded place the
        // panel at its default position in the new parent.
        dialPadOverlayPositionInitialized = false;
    }

    private void initializeDialPadOverlayPositionIfNeeded() {
        if (!isDialPadInWorkspaceOverlay() || dialPadOverlayPositionInitialized) {
            return;
        }
        // CSS and autosize are applied first so the panel has a real size before it is centred. A
        // freshly unmanaged node may still be 0×0.
        dialPadPane.applyCss();
        dialPadPane.autosize();
        Bounds dragBounds = resolveDialPadDragBoundsInHost();
        Bounds paneBounds = dialPadPane.getLayoutBounds();
        double paneWidth = resolveRegionWidth(dialPadPane, paneBounds);
        double paneHeight = resolveRegionHeight(dialPadPane, paneBounds);
        // Without measurable sizes the flag stays false, so placement is tried again on a later
        // call.
        if (dragBounds == null || paneWidth <= 0 || paneHeight <= 0) {
            return;
        }
        Bounds leftBounds = localBoundsToHost(leftStackPane);
        // By default the panel is centred horizontally over the left pane at its top edge. For
        // example, a left pane at x 0 and 400 wide with a panel 300 wide gives x 50.
        double defaultX = leftBounds == null
                ? dragBounds.getMinX() + 8
                : leftBounds.getMinX() + Math.max(0, (leftBounds.getWidth() - paneWidth) / 2);
        double defaultY = leftBounds == null ? dragBounds.getMinY() + 8 : leftBounds.getMinY();
        dialPadPane.setLayoutX(defaultX);
        dialPadPane.setLayoutY(defaultY);
        dialPadOverlayPositionInitialized = true;
    }

    private Bounds resolveDialPadDragBoundsInHost() {
        Bounds leftBounds = localBoundsToHost(leftStackPane);
        Bounds rightBounds = localBoundsToHost(externalRightPane);
        // If only one pane can be measured its bounds are used alone; if neither can, the result
        // is null.
        if (leftBounds == null) {
            return rightBounds;
        }
        if (rightBounds == null) {
            return leftBounds;
        }
        double minX = Math.min(leftBounds.getMinX(), rightBounds.getMinX());
        double minY = Math.min(leftBounds.getMinY(), rightBounds.getMinY());
        double maxX = Math.max(leftBounds.getMaxX(), rightBounds.getMaxX());
        double maxY = Math.max(leftBounds.getMaxY(), rightBounds.getMaxY());
        return new BoundingBox(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
    }

    private Bounds localBoundsToHost(Node node) {
        // Without a scene, scene coordinates mean nothing, so null is returned and callers fall
        // back to unclamped placement.
        if (node == null || dialPadOverlayHost == null
                || node.getScene() == null || dialPadOverlayHost.getScene() == null) {
            return null;
        }
        Bounds sceneBounds = node.localToScene(node.getLayoutBounds());
        if (sceneBounds == null) {
            return null;
        }
        // The corners are mapped separately and re-sorted with min and abs, so the box stays valid
        // even if the host transform flips an axis.
        Point2D min = dialPadOverlayHost.sceneToLocal(sceneBounds.getMinX(), sceneBounds.getMinY());
        Point2D max = dialPadOverlayHost.sceneToLocal(sceneBounds.getMaxX(), sceneBounds.getMaxY());
        return new BoundingBox(Math.min(min.getX(), max.getX()), Math.min(min.getY(), max.getY()),
                Math.abs(max.getX() - min.getX()), Math.abs(max.getY() - min.getY()));
    }

    /**
     * The width is tried in order: layout bounds, then the current width, then the preferred
     * width. Each step covers a node that has not been laid out yet. A result that is not finite
     * becomes 0.
     */
    private double resolveRegionWidth(Region region, Bounds bounds) {
        if (bounds != null && bounds.getWidth() > 0) {
            return bounds.getWidth();
        }
        double width = region.getWidth();
        if (width > 0) {
            return width;
        }
        double prefWidth = region.prefWidth(-1);
        return Double.isFinite(prefWidth) ? Math.max(0, prefWidth) : 0;
    }

    private double resolveRegionHeight(Region region, Bounds bounds) {
        if (bounds != null && bounds.getHeight() > 0) {
            return bounds.getHeight();
        }
        double height = region.getHeight();
        if (height > 0) {
            return height;
        }
        // The preferred height is asked for at the resolved width, so content that wraps reports
        // its height correctly.
        double prefHeight = region.prefHeight(resolveRegionWidth(region, bounds));
        return Double.isFinite(prefHeight) ? Math.max(0, prefHeight) : 0;
    }

    private double clamp(double value, double min, double max) {
        // If the range is inverted, the result is the minimum.
        if (max < min) {
            return min;
        }
        return Math.max(min, Math.min(value, max));
    }

    /**
     * 给头像圆角裁切，并在图片尺寸变化后同步裁切框大小。
     */
    private void applyRoundedAvatarClip() {
        if (detailAvatarImage != null) {
            // The clip is a separate node that does not follow the image's fit size, so the
            // listeners below keep the two in step.
            Rectangle clip = new Rectangle(44, 44);
            clip.setArcWidth(12);
            clip.setArcHeight(12);
            detailAvatarImage.setClip(clip);
            detailAvatarImage.fitWidthProperty().addListener((obs, oldValue, newValue) -> _lambda$applyRoundedAvatarClip$12(clip, obs, oldValue, newValue));
            detailAvatarImage.fitHeightProperty().addListener((obs, oldValue, newValue) -> _lambda$applyRoundedAvatarClip$13(clip, obs, oldValue, newValue));
        }
        if (dialRangeAvatarImage != null) {
            // An arc equal to the side length makes this 30×30 clip a circle.
            Rectangle clip = new Rectangle(30, 30);
            clip.setArcWidth(30);
            clip.setArcHeight(30);
            dialRangeAvatarImage.setClip(clip);
            dialRangeAvatarImage.fitWidthProperty().addListener((obs, oldValue, newValue) -> _lambda$applyRoundedAvatarClip$14(clip, obs, oldValue, newValue));
            dialRangeAvatarImage.fitHeightProperty().addListener((obs, oldValue, newValue) -> _lambda$applyRoundedAvatarClip$15(clip, obs, oldValue, newValue));
        }
    }

    /**
     * 初始化筛选按钮互斥分组。
     */
    private void setupTabFilter() {
        tabGroup = new ToggleGroup();
        tabAllButton.setToggleGroup(tabGroup);
        tabMissedButton.setToggleGroup(tabGroup);
        tabNotesButton.setToggleGroup(tabGroup);
        // Selecting "all" here happens before the listener is added, so setting up the default
        // does not run the filter-change handler.
        tabAllButton.setSelected(true);
        tabGroup.selectedToggleProperty().addListener((obs, oldValue, newValue) -> _lambda$setupTabFilter$16(obs, oldValue, newValue));
    }

    /**
     * 配置搜索、列表点击和按钮行为。
     */
    private void setupActions() {
        searchField.textProperty().addListener((obs, oldValue, newValue) -> _lambda$setupActions$17(obs, oldValue, newValue));
        searchField.setOnAction(event -> _lambda$setupActions$18(event));
        searchField.focusedProperty().addListener((obs, oldValue, newValue) -> _lambda$setupActions$19(obs, oldValue, newValue));
        recordsListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldValue, newValue) -> _lambda$setupActions$20(obs, oldValue, newValue));
        dialPadToggleButton.setOnAction(event -> _lambda$setupActions$21(event));
        dialPadFloatingButton.setOnAction(event -> _lambda$setupActions$22(event));
        dialOverlayCloseButton.setOnAction(event -> _lambda$setupActions$23(event));
        dialDeleteButton.setOnAction(event -> _lambda$setupActions$24(event));
        dialCallButton.setOnAction(event -> _lambda$setupActions$25(event));
        dialNumberField.textProperty().addListener((obs, oldValue, newValue) -> _lambda$setupActions$26(obs, oldValue, newValue));
        dialNumberField.setOnAction(event -> _lambda$setupActions$27(event));
        installLocalizedDialNumberContextMenu();
        detailCallButton.setOnAction(event -> _lambda$setupActions$28(event));
        detailMessageButton.setOnAction(event -> _lambda$setupActions$29(event));
        detailAddFriendButton.setOnAction(event -> _lambda$setupActions$30(event));
        detailAddNoteButton.setOnAction(event -> _lambda$setupActions$31(event));
        detailEditNoteButton.setOnAction(event -> _lambda$setupActions$32(event));
        detailDeleteNoteButton.setOnAction(event -> _lambda$setupActions$33(event));
        detailNoteSaveButton.setOnAction(event -> _lambda$setupActions$34(event));
        detailNoteCancelButton.setOnAction(event -> _lambda$setupActions$35(event));
    }

    /**
     * 为拨号输入框安装本地化右键菜单。
     */
    private void installLocalizedDialNumberContextMenu() {
        TextInputContextMenuSupport.install(
                dialNumberField,
                this::i18n,
                "dial-input-context-menu",
                this::isDarkMode);
    }

    /**
     * 行为：在左侧区域安装鼠标按下过滤器，点击拨号面板外时隐藏拨号面板，并监听根节点场景变化。
     */
    private void setupDialPadDismissBehavior() {
        if (leftStackPane != null) {
            // The same handler instance is used here and on the host. This lets the host filter be
            // tracked with a flag rather than added twice.
            leftStackPane.addEventFilter(MouseEvent.MOUSE_PRESSED, dialPadDismissMouseHandler);
        }
        if (rootPane != null) {
            rootPane.sceneProperty().addListener((obs, oldValue, newValue) -> _lambda$setupDialPadDismissBehavior$36(obs, oldValue, newValue));
        }
    }

    /**
     * 行为：处理鼠标按下事件，点击拨号区域外时隐藏拨号弹窗，并保持原点击继续传递。
     *
     * @param event 鼠标按下事件。
     */
    private void handleDialPadDismissMousePressed(MouseEvent event) {
        if (dialPadPane == null || !dialPadPane.isVisible()) {
            return;
        }
        // The press is not consumed here, so the click that closes the panel still reaches what
        // was clicked.
        Node target = event == null || event.getPickResult() == null ? null : event.getPickResult().getIntersectedNode();
        if (isInsideDialPad(target)) {
            return;
        }
        hideDialPadOverlay();
    }

    /**
     * 行为：处理拨号弹窗显示期间的键盘事件，支持数字输入、删除、Enter 拨号和 Esc 关闭。
     *
     * @param event 键盘按下事件。
     */
    private void handleDialPadKeyPressed(KeyEvent event) {
        if (!dialPadPane.isVisible()) {
            return;
        }
        // When the number field has focus it handles typing, backspace and paste on its own. Only
        // Esc and Delete are intercepted, so characters are not added twice.
        if (event.getTarget() == dialNumberField) {
            if (event.getCode() == KeyCode.ESCAPE) {
                hideDialPadOverlay();
                event.consume();
            } else if (event.getCode() == KeyCode.DELETE) {
                deleteLastDialDigit();
                event.consume();
            }
            return;
        }
        // The shortcut modifier is checked before the Alt/Ctrl/Meta guard below. Otherwise that
        // guard would drop Ctrl+V or Cmd+V.
        if (event.isShortcutDown() && event.getCode() == KeyCode.V) {
            appendDialTextFromClipboard();
            event.consume();
            return;
        }
        if (event.isAltDown() || event.isControlDown() || event.isMetaDown()) {
            return;
        }
        if (event.getCode() == KeyCode.ESCAPE) {
            hideDialPadOverlay();
            event.consume();
            return;
        }
        if (event.getCode() == KeyCode.BACK_SPACE || event.getCode() == KeyCode.DELETE) {
            deleteLastDialDigit();
            event.consume();
            return;
        }
        if (event.getCode() == KeyCode.ENTER) {
            startManualDial();
            event.consume();
            return;
        }
        // Only keys that produce exactly one character count. Empty or null text, such as from
        // arrow keys, is ignored, and characters not allowed for dialling are left unconsumed.
        String typed = StringUtils.defaultString(event.getText());
        if (typed.length() != 1) {
            return;
        }
        char ch = typed.charAt(0);
        if (isAllowedDialInputChar(ch)) {
            dialInput.append(ch);
            updateDialInputView();
            event.consume();
        }
    }

    /**
     * 行为：判断命中的节点是否属于拨号面板。
     *
     * @param node 事件命中的节点。
     * @return true 表示点击位于拨号面板内。
     */
    private boolean isInsideDialPad(Node node) {
        return isInsideNode(node, dialPadPane);
    }

    /**
     * 行为：判断节点 ancestor 链路是否包含指定父节点。
     *
     * @param node 当前查找节点。
     * @param parentNode 目标父节点。
     * @return true 表示 node 位于 parentNode 内。
     */
    private boolean isInsideNode(Node node, Node parentNode) {
        if (parentNode == null) {
            return false;
        }
        Node current = node;
        while (current != null) {
            if (current == parentNode) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

}
