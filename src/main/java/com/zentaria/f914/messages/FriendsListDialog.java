/*
 * A borderless popup that lists a group chat room's members so one can be mentioned, with a text
 * field that filters the list as the user types. The constructor builds the stage, the list cells
 * and the search handlers, then fills friendsList from MUCItemMemberDAO. The ListView shows a
 * FilteredList over that list, so every add, clear or predicate change appears at once. Picking a
 * member by click or Enter hands its display name to the onFriendSelected consumer and closes the
 * stage; losing focus or Escape also closes it, and hiding the stage fires onClose. showAbove
 * reloads the members and places the popup next to an anchor node.
 */
package com.zentaria.f914.messages;

import com.zentaria.f914.dao.MUCItemMemberDAO;
import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.models.MUCItemMember;
import com.zentaria.f914.util.ContactsUtils;
import com.zentaria.f914.util.ImageFromUrl;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 好友列表对话框 - 卡片式设计，无边框
 *
 */
public class FriendsListDialog {

    /**
     * The single stage for this popup; it is created once and reused by every showAbove call.
     */
    private final Stage dialogStage;
    private final ListView<Friend> listView;
    private final TextField searchField;
    /**
     * Backing list for all members; every load, clear and add goes here, and the view sees it
     * through filteredData.
     */
    private final ObservableList<Friend> friendsList;
    /**
     * Filtered view that the ListView displays; the search listener swaps its predicate, so list
     * indexes are positions in the filtered rows.
     */
    private final FilteredList<Friend> filteredData;
    /**
     * Read only once in the constructor, so every style chosen from it stays as it was when the
     * dialog was built.
     */
    private boolean isLightMode;
    
    /**
     * Receives Friend.getName(), which is the display name (possibly with a "(number)" suffix),
     * not the jid.
     */
    private Consumer<String> onFriendSelected;
    private EventHandler<WindowEvent> onClose;

    /**
     * Room used by the no-argument reloadMembers; the one-argument overload replaces it.
     */
    private String currentRoomId;

    /**
     * All fields are assigned before the setup calls because those calls read them; isLightMode in
     * particular must be set before initDialog and setupListView pick their colours. Members load
     * last, into a list whose view and filter are already wired.
     */
    public FriendsListDialog(String roomId) {
        this.currentRoomId = roomId;
        this.dialogStage = new Stage();
        this.listView = new ListView<>();
        this.searchField = new TextField();
        // Putting the constant first makes a null style mode count as dark instead of throwing.
        this.isLightMode ="light".equals(BelieveManager.getSessionManager().getStyleMode());
        this.friendsList = FXCollections.observableArrayList();
        // The always-true predicate shows every member until the search text first changes.
        this.filteredData = new FilteredList<>(friendsList, p -> true);

        initDialog();
        setupListView();
        setupSearch();
        loadGroupMembers(roomId);
    }

    private void initDialog() {
        // 设置模态和样式
        dialogStage.initModality(Modality.NONE);
        // TRANSPARENT style together with the null scene fill below removes the window background,
        // so only the rounded, shadowed root shows.
        dialogStage.initStyle(StageStyle.TRANSPARENT);
        dialogStage.setResizable(false);
        // The 260 x 320 size must match the clip rectangle below, and showAbove uses the height to
        // place the popup above its anchor.
        dialogStage.setWidth(260);
        dialogStage.setHeight(320);

        // 设置圆角
        javafx.scene.shape.Rectangle clipRect = new javafx.scene.shape.Rectangle(260, 320);
        // An arc width and height of 10 give corners of radius 5, matching the 5px border and
        // background radius in the root style.
        clipRect.setArcWidth(10);
        clipRect.setArcHeight(10);

        // 主布局
        BorderPane root = new BorderPane();
        root.setPadding(new Insets(0));
        if(isLightMode){
            root.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-border-color: #cccccc;" +
                            "-fx-border-width: 1;" +
                            "-fx-border-radius: 5;" +
                            "-fx-background-radius: 5;" +
                            "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.2), 10, 0, 0, 3);"
            );
        }else{
            root.setStyle(
                    "-fx-background-color: #2b2b2b;" +
                            "-fx-border-color: #444444;" +
                            "-fx-border-width: 1;" +
                            "-fx-border-radius: 5;" +
                            "-fx-background-radius: 5;" +
                            "-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.5), 10, 0, 0, 3);"
            );
        }

        // 标题和搜索栏
        VBox topBox = new VBox(8);
        topBox.setPadding(new Insets(8, 8, 8, 8));

        Label titleLabel = new Label("@ 提及好友");
        if(isLightMode){
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #333333;");
        }else{
            titleLabel.setStyle("-fx-font-size: 14px; -fx-font-weight: bold; -fx-text-fill: #e0e0e0;");
        }

        searchField.setPromptText("搜尋好友...");
        searchField.setPrefHeight(28);
        if(isLightMode){
            searchField.setStyle(
                    "-fx-background-color: white;" +
                            "-fx-background-radius: 3;" +
                            "-fx-border-radius: 3;" +
                            "-fx-border-color: #dddddd;" +
                            "-fx-padding: 5;" +
                            "-fx-text-fill: #333333;"
            );
        }else{
            searchField.setStyle(
                    "-fx-background-color: #3c3c3c;" +
                            "-fx-background-radius: 3;" +
                            "-fx-border-radius: 3;" +
                            "-fx-border-color: #555555;" +
                            "-fx-padding: 5;" +
                            "-fx-text-fill: #e0e0e0;"
            );
         }

        topBox.getChildren().addAll(titleLabel, searchField);
        root.setTop(topBox);

        // 列表区域
        VBox centerBox = new VBox();
        centerBox.setPadding(new Insets(0, 8, 8, 8));
        centerBox.getChildren().add(listView);
        root.setCenter(centerBox);

        // 创建场景
        Scene scene = new Scene(root);
        // A null fill keeps the scene transparent so the clipped corners don't show a filled
        // square behind them.
        scene.setFill(null);
        root.setClip(clipRect);

        // 使用内联CSS样式而不是外部文件
        scene.getStylesheets().add(getCustomStyle());

        dialogStage.setScene(scene);

        // 事件处理
        dialogStage.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                close();
            }
        });

        // Every way of closing (focus loss, Escape, a selection) passes through hiding the stage,
        // so onClose is fired from this single place.
        dialogStage.setOnHidden(event -> {
            if (onClose != null) {
                onClose.handle(event);
            }
        });
    }

    /**
     * Both branches hide the scroll-bar arrows and set hover and selection colours; only the dark
     * branch also sets the cell text colour.
     */
    private String getCustomStyle() {
        // 使用内联CSS
        if(isLightMode){
            return "data:text/css," +
                    ".scroll-bar:vertical {" +
                    "    -fx-pref-width: 8px;" +
                    "    -fx-background-color: transparent;" +
                    "}" +
                    ".scroll-bar:vertical .thumb {" +
                    "    -fx-background-color: #c1c1c1;" +
                    "    -fx-background-radius: 4px;" +
                    "    -fx-pref-width: 6px;" +
                    "}" +
                    ".scroll-bar:vertical .thumb:hover {" +
                    "    -fx-background-color: #a8a8a8;" +
                    "}" +
                    ".scroll-bar:vertical .thumb:pressed {" +
                    "    -fx-background-color: #7c7c7c;" +
                    "}" +
                    ".scroll-bar:vertical .track {" +
                    "    -fx-background-color: transparent;" +
                    "}" +
                    ".scroll-bar:vertical .increment-button, .scroll-bar:vertical .decrement-button {" +
                    "    -fx-background-color: transparent;" +
                    "    -fx-padding: 0;" +
                    "    -fx-pref-height: 0;" +
                    "}" +
                    ".scroll-bar:vertical .increment-arrow, .scroll-bar:vertical .decrement-arrow {" +
                    "    -fx-shape: \"\";" +
                    "    -fx-padding: 0;" +
                    "}" +
                    ".list-view {" +
                    "    -fx-background-color: transparent;" +
                    "    -fx-padding: 0;" +
                    "    -fx-background-radius: 0;" +
                    "}" +
                    ".list-view .list-cell:filled:selected {" +
                    "    -fx-background-color: #e0e0e0;" +
                    "    -fx-background-insets: 0;" +
                    "    -fx-background-radius: 0;" +
                    "}" +
                    ".list-view .list-cell:filled:selected:hover {" +
                    "    -fx-background-color: #d0d0d0;" +
                    "    -fx-background-insets: 0;" +
                    "}" +
                    ".list-view .list-cell:filled:hover {" +
                    "    -fx-background-color: #f0f0f0;" +
                    "    -fx-background-insets: 0;" +
                    "}";

        } else {
            return "data:text/css," +
                    ".scroll-bar:vertical {" +
                    "    -fx-pref-width: 8px;" +
                    "    -fx-background-color: transparent;" +
                    "}" +
                    ".scroll-bar:vertical .thumb {" +
                    "    -fx-background-color: #666666;" +
                    "    -fx-background-radius: 4px;" +
                    "    -fx-pref-width: 6px;" +
                    "}" +
                    ".scroll-bar:vertical .thumb:hover {" +
                    "    -fx-background-color: #808080;" +
                    "}" +
                    ".scroll-bar:vertical .thumb:pressed {" +
                    "    -fx-background-color: #999999;" +
                    "}" +
                    ".scroll-bar:vertical .track {" +
                    "    -fx-background-color: transparent;" +
                    "}" +
                    ".scroll-bar:vertical .increment-button, .scroll-bar:vertical .decrement-button {" +
                    "    -fx-background-color: transparent;" +
                    "    -fx-padding: 0;" +
                    "    -fx-pref-height: 0;" +
                    "}" +
                    ".scroll-bar:vertical .increment-arrow, .scroll-bar:vertical .decrement-arrow {" +
                    "    -fx-shape: \"\";" +
                    "    -fx-padding: 0;" +
                    "}" +
                    ".list-view {" +
                    "    -fx-background-color: transparent;" +
                    "    -fx-padding: 0;" +
                    "    -fx-background-radius: 0;" +
                    "}" +
                    ".list-view .list-cell {" +
                    "    -fx-text-fill: #e0e0e0;" +
                    "    -fx-background-radius: 0;" +
                    "}" +
                    ".list-view .list-cell:filled:selected {" +
                    "    -fx-background-color: #404040;" +
                    "    -fx-background-insets: 0;" +
                    "    -fx-background-radius: 0;" +
                    "}" +
                    ".list-view .list-cell:filled:selected:hover {" +
                    "    -fx-background-color: #4a4a4a;" +
                    "    -fx-background-insets: 0;" +
                    "}" +
                    ".list-view .list-cell:filled:hover {" +
                    "    -fx-background-color: #3a3a3a;" +
                    "    -fx-background-insets: 0;" +
                    "}";
        }
    }

    private void setupListView() {
        listView.setItems(filteredData);
        listView.setPlaceholder(new Label("沒有找到好友"));
        if(!isLightMode){

            // In dark mode, an instance-initializer subclass of Label replaces the plain
            // placeholder so the empty-list text is grey.
            listView.setPlaceholder(new Label("沒有找到好友") {{
                setStyle("-fx-text-fill: #999999;");
            }});

        }

        // 设置列表样式
        if(isLightMode){
            listView.setStyle(
                    "-fx-background-color: transparent;" +
                            "-fx-padding: 0;" +
                            "-fx-focus-color: transparent;" +
                            "-fx-faint-focus-color: transparent;" +
                            "-fx-background-radius: 0;"
            );
        }else {
            listView.setStyle(
                    "-fx-background-color: transparent;" +
                            "-fx-padding: 0;" +
                            "-fx-focus-color: transparent;" +
                            "-fx-faint-focus-color: transparent;" +
                            "-fx-control-inner-background: #2b2b2b;" +
                            "-fx-background-radius: 0;"
            );
        }

        // Each cell keeps one HBox, ImageView and Label and reuses them as the ListView recycles
        // it for different members.
        listView.setCellFactory(new Callback<ListView<Friend>, ListCell<Friend>>() {
            @Override
            public ListCell<Friend> call(ListView<Friend> param) {
                return new ListCell<Friend>() {
                    private final HBox content = new HBox(8);
                    private final ImageView avatar = new ImageView();
                    private final Label nameLabel = new Label();

                    {
                        // 设置头像视图
                        ContactsUtils.setImgView(avatar);

                        // 设置名称样式
                        if(isLightMode){
                            nameLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #333333;");
                        }else {
                            nameLabel.setStyle("-fx-font-size: 13px; -fx-font-weight: bold; -fx-text-fill: #e0e0e0;");
                        }

                        // 组装布局
                        content.getChildren().addAll(avatar, nameLabel);
                        content.setAlignment(Pos.CENTER_LEFT);
                        content.setPadding(new Insets(4, 8, 4, 8));

                        // 设置单元格高度
                        setPrefHeight(40);
                    }

                    @Override
                    protected void updateItem(Friend friend, boolean empty) {
                        super.updateItem(friend, empty);
                        // Recycled cells that become empty must drop the old graphic and avatar,
                        // or a stale member would stay visible.
                        if (empty || friend == null) {
                            setGraphic(null);
                            setText(null);
                            avatar.setImage(null);
                        } else {
                            nameLabel.setText(friend.getName());

                            // 加载头像
                            try {
                                Image image = null;
                                // Compares the name field directly, so the "All" entry added by
                                // loadGroupMembers gets the bundled icon; any member whose display
                                // name is exactly "All" would get it too.
                                if ("All".equals(friend.name)) {
                                    // 加载 @All 图标
                                    image = new Image(getClass().getResourceAsStream("/images/atAll.png"));
                                }else{
                                    // 加载用户头像
                                    image = BelieveManager.getSessionManager().getCacheImageIcon(friend.getJid(), friend.getHead());
                                }
                                if (image != null) {
                                    // Both the bundled icon and a cached avatar go through the
                                    // same rounding step; a null image leaves the avatar blank.
                                    WritableImage rounded = ImageFromUrl.createHighQualityRoundedImage(image, 43, 14);
                                    avatar.setImage(rounded);
                                } else {
                                    avatar.setImage(null);
                                }
                            } catch (Exception e) {
                                logger.error("Failed to load avatar for: {}", friend.getName(), e);
                                avatar.setImage(null);
                            }

                            setGraphic(content);
                            setText(null);
                        }
                    }
                };
            }
        });

        // 列表选择事件
        listView.setOnMouseClicked(event -> {
            // The click acts on whatever is selected when the click lands rather than on the row
            // under the pointer.
            Friend selected = listView.getSelectionModel().getSelectedItem();
            // With no callback registered, the click neither reports nor closes the popup.
            if (selected != null && onFriendSelected != null) {
                onFriendSelected.accept(selected.getName());
                close();
            }
        });

        // 键盘事件
        listView.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                Friend selected = listView.getSelectionModel().getSelectedItem();
                if (selected != null && onFriendSelected != null) {
                    onFriendSelected.accept(selected.getName());
                    close();
                }
            } else if (event.getCode() == KeyCode.ESCAPE) {
                close();
            }
        });

        // 选择变化时自动滚动到选中项
        listView.getSelectionModel().selectedIndexProperty().addListener((obs, oldVal, newVal) -> {
            // A cleared selection reports index -1 and is skipped; otherwise keyboard moves or
            // auto-selection keep the chosen row in view.
            if (newVal != null && newVal.intValue() >= 0) {
                listView.scrollTo(newVal.intValue());
            }
        });
    }

    private void setupSearch() {
        // Each text change installs a new predicate that captures that text. The match is a
        // case-insensitive substring, e.g. "li" matches "Alice" and "LINDA(1002)", so digits typed
        // after a duplicate name find the suffixed entry. Members with a null name drop out under
        // any non-empty filter.
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            filteredData.setPredicate(friend -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }
                String lowerCaseFilter = newValue.toLowerCase();
                return friend.getName() != null && friend.getName().toLowerCase().contains(lowerCaseFilter);
            });

            // 如果有结果，自动选择第一项
            if (!filteredData.isEmpty()) {
                // Highlighting the first match shows which row Enter in the search field will
                // pick.
                listView.getSelectionModel().selectFirst();
            }
        });

        // 搜索框键盘事件
        searchField.setOnKeyPressed(event -> {
            // Enter here always takes the first filtered row whatever the list selection is, and
            // closes even without a callback. On an empty result it does nothing and leaves the
            // popup open.
            if (event.getCode() == KeyCode.ENTER) {
                // 回车选择第一个
                if (!filteredData.isEmpty()) {
                    Friend first = filteredData.get(0);
                    if (onFriendSelected != null) {
                        onFriendSelected.accept(first.getName());
                    }
                    close();
                }
            } else if (event.getCode() == KeyCode.DOWN) {
                // 下箭头切换到列表
                listView.requestFocus();
                // Down moves keyboard control to the list and starts at the first row, so the
                // list's own Enter and Escape handling takes over.
                listView.getSelectionModel().selectFirst();
            } else if (event.getCode() == KeyCode.ESCAPE) {
                close();
            }
        });
    }

    private void loadGroupMembers(String roomId) {
        try {

            // 从数据库加载群组成员
            if (roomId != null && roomId.contains("@conference")) {
                // A null session jid normalizes to "", and the isEmpty check below then turns off
                // the self-skip.
                String selfBareJid = normalizeToBareJid(BelieveManager.getSessionManager().getStrUserBareJid());
                // The "All" entry stores the resource path as head and "All" as jid; the cell code
                // loads the icon from the name instead.
                friendsList.add(new Friend("All", "/images/atAll.png", "All"));
                List<MUCItemMember> lstMucItem = MUCItemMemberDAO.findByRoomJid(roomId);

                // 添加日志
                logger.info("Loading members for room: {}, count: {}", roomId, lstMucItem.size());

                // 统计FN出现次数
                java.util.Map<String, Long> nameCount = lstMucItem.stream()
                        .collect(Collectors.groupingBy(
                                m -> m.getFn() != null ? m.getFn() : "",
                                Collectors.counting()
                        ));

                for (MUCItemMember mucItemMember : lstMucItem) {
                    String memberJid = normalizeToBareJid(mucItemMember.getJid());
                    if (!selfBareJid.isEmpty() && selfBareJid.equalsIgnoreCase(memberJid)) {
                        continue;
                    }
                    String fn = mucItemMember.getFn();
                    String displayName = fn;
                    
                    // 当FN重名时，从JID提取号码用于区分
                    if (fn != null && nameCount.getOrDefault(fn, 0L) > 1 && memberJid != null && memberJid.contains("@")) {
                        String userNo = memberJid.substring(0, memberJid.indexOf("@"));
                        displayName = fn + "(" + userNo + ")";
                    }
                    
                    // Keeps the raw jid (resource included) so the avatar cache lookup gets the
                    // value the DAO returned.
                    friendsList.add(new Friend(
                            displayName,
                            mucItemMember.getHead(),
                            mucItemMember.getJid()
                    ));
                }
            }
        } catch (Exception e) {
            logger.error("Error loading group members for room: {}", roomId, e);
        }
    }

    /**
     * Trims and cuts at the first '/', e.g. " 1001@host/phone " becomes "1001@host"; null gives ""
     * so callers can compare without null checks.
     */
    private static String normalizeToBareJid(String jid) {
        if (jid == null) {
            return "";
        }

        String normalized = jid.trim();
        int slashIndex = normalized.indexOf('/');
        if (slashIndex >= 0) {
            normalized = normalized.substring(0, slashIndex);
        }
        return normalized;
    }

    /**
     * The whole reload runs later on the JavaFX thread, including the database query, so it
     * happens after the current event handler returns. Clearing the search field resets the
     * predicate to show everyone.
     */
    public void reloadMembers() {
        Platform.runLater(() -> {
            // 清空当前列表
            friendsList.clear();
            // 重新加载群成员
            loadGroupMembers(currentRoomId);
            // 清空搜索框和选中状态
            searchField.clear();
            listView.getSelectionModel().clearSelection();

            logger.info("Members reloaded, current count: " + friendsList.size());
        });
    }

    // 重载方法：允许传入新的roomId（用于切换群聊）
    public void reloadMembers(String newRoomId) {
        // The room id changes at once, but the list keeps the old members until the queued reload
        // runs.
        this.currentRoomId = newRoomId;
        Platform.runLater(() -> {
            // 清空当前列表
            friendsList.clear();
            // 重新加载群成员
            loadGroupMembers(newRoomId);
            // 清空搜索框和选中状态
            searchField.clear();
            listView.getSelectionModel().clearSelection();

            logger.info("Members reloaded with new room: " + newRoomId + ", count: " + friendsList.size());
        });
    }

    // 显示在指定节点上方
    public void showAbove(Node anchor) {
        // 强制刷新成员列表
        reloadMembers();

        // 清空搜索框
        searchField.clear();
        listView.getSelectionModel().clearSelection();

        // 获取节点的屏幕坐标
        Bounds boundsInScreen = anchor.localToScreen(anchor.getBoundsInLocal());
        // localToScreen returns null when the anchor is not in a showing window, which leads to
        // the centred fallback.
        if (boundsInScreen != null) {
            double anchorX = boundsInScreen.getMinX();
            double anchorY = boundsInScreen.getMinY();

            // 计算弹窗位置（在锚点上方，左对齐）
            dialogStage.setX(anchorX);
            // Puts the bottom edge 2px above the anchor: an anchor top at y=500 gives y = 500 -
            // 320 - 2 = 178.
            dialogStage.setY(anchorY - dialogStage.getHeight() - 2);

            // 确保不会超出屏幕
            Screen screen = Screen.getPrimary();
            Rectangle2D visualBounds = screen.getVisualBounds();

            // With the anchor at y=100 the first try gives -222, above the screen, so the popup
            // flips to 2px below the anchor's bottom edge.
            if (dialogStage.getY() < visualBounds.getMinY()) {
                // 如果上方空间不足，显示在下方
                dialogStage.setY(anchorY + boundsInScreen.getHeight() + 2);
            }

            // Clamps against the primary screen's visual bounds, first pulling the right edge in,
            // then keeping the left edge on screen.
            if (dialogStage.getX() + dialogStage.getWidth() > visualBounds.getMaxX()) {
                dialogStage.setX(visualBounds.getMaxX() - dialogStage.getWidth());
            }

            if (dialogStage.getX() < visualBounds.getMinX()) {
                dialogStage.setX(visualBounds.getMinX());
            }
        } else {
            // 如果无法获取坐标，显示在屏幕中央
            dialogStage.centerOnScreen();
        }

        dialogStage.show();
        focusSearch();
    }

    // 设置好友选择回调
    public void setOnFriendSelected(Consumer<String> handler) {
        this.onFriendSelected = handler;
    }

    // 设置关闭回调
    public void setOnClose(EventHandler<WindowEvent> handler) {
        this.onClose = handler;
    }

    // 设置搜索文本
    public void setSearchText(String text) {
        // Deferred so it takes effect after pending layout; setting the text runs the filter
        // listener, which also selects the first match.
        Platform.runLater(() -> {
            searchField.setText(text);
            searchField.positionCaret(text.length());
        });
    }

    // 聚焦搜索框
    public void focusSearch() {
        Platform.runLater(() -> {
            searchField.requestFocus();
            if (!searchField.getText().isEmpty()) {
                // Selecting existing text means the next keystroke replaces the old filter instead
                // of adding to it.
                searchField.selectAll();
            }
        });
    }

    // 聚焦列表
    public void focusList() {
        Platform.runLater(() -> {
            listView.requestFocus();
            if (!listView.getItems().isEmpty()) {
                listView.getSelectionModel().selectFirst();
            }
        });
    }

    // 关闭弹窗
    public void close() {
        dialogStage.close();
    }

    // 判断是否显示
    public boolean isShowing() {
        return dialogStage.isShowing();
    }

    // 获取好友列表（可用于外部更新好友列表）
    public ObservableList<Friend> getFriendsList() {
        // Returns the live backing list; edits show in the ListView through filteredData and
        // belong on the JavaFX thread like the other list changes.
        return friendsList;
    }

    // 清空好友列表
    public void clearFriends() {
        friendsList.clear();
    }

    // 添加好友
    public void addFriend(String name, String head, String jid) {
        // Adds to the end of the list as given, with no check for an existing member of the same
        // name or jid.
        friendsList.add(new Friend(name, head, jid));
    }

    // 批量添加好友
    public void addAllFriends(java.util.Collection<Friend> friends) {
        friendsList.addAll(friends);
    }

    // 好友数据类
    public static class Friend {
        private final String name;
        private final String head;
        private final String jid;

        public Friend(String name, String head, String jid) {
            this.name = name;
            this.head = head;
            this.jid = jid;
        }

        public String getName() { return name; }
        public String getHead() { return head; }
        public String getJid() { return jid; }

        @Override
        public String toString() {
            // Yields the jid rather than the name; the custom cell sets its own label and never
            // shows this text.
            return jid;
        }
    }

    /**
     * Static, so it is ready before any instance code runs, even though it is declared at the end
     * of the class.
     */
    private static final Logger logger = LoggerFactory.getLogger(FriendsListDialog.class);
}
