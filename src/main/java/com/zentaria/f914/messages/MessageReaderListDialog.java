package com.zentaria.f914.messages;

import com.zentaria.f914.manager.BelieveManager;
import com.zentaria.f914.messages.models.GroupRoomFriend;
import com.zentaria.f914.messages.services.GroupRoomFriendService;
import com.zentaria.f914.util.ImageFromUrl;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 已讀/未讀接收人列表對話框 */
public class MessageReaderListDialog {

  private static final Logger logger = LoggerFactory.getLogger(MessageReaderListDialog.class);
  /**
   * Registry of dialogs that are showing and have a non-blank room and message key;
   * refreshOpenDialogsForRoom reloads only these. A concurrent set because additions can come from
   * whatever thread calls setReadTarget.
   */
  private static final Set<MessageReaderListDialog> OPEN_DIALOGS = ConcurrentHashMap.newKeySet();

  /* ── 深色配色 ────────────────────────────────── */
  private static final String D_BG = "#1e1e22";
  private static final String D_SECTION_BG = "#2c2c32";
  private static final String D_DIVIDER = "#3a3a42";
  private static final String D_TEXT_PRI = "#e4e4ec";
  private static final String D_TEXT_SEC = "#8a8a9a";
  private static final String D_HOVER = "#32323a";
  /* ── 淺色配色 ────────────────────────────────── */
  private static final String L_BG = "#ffffff";
  private static final String L_SECTION_BG = "#f2f3f6";
  private static final String L_DIVIDER = "#e4e6ea";
  private static final String L_TEXT_PRI = "#17181a";
  private static final String L_TEXT_SEC = "#6b7280";
  private static final String L_HOVER = "#eef0f3";
  /* ── 已讀/未讀顏色 ───────────────────────────── */
  private static final String COLOR_READ_D = "#5db85c"; // 已讀綠
  private static final String COLOR_READ_L = "#43a047";
  private static final String COLOR_UNREAD_D = "#ef5350"; // 未讀紅
  private static final String COLOR_UNREAD_L = "#e53935";
  /* ── 大頭貼 ──────────────────────────────────── */
  private static final int AVATAR_PX = 44;
  private static final int AVATAR_RADIUS = 14;

  private final Stage dialogStage;
  private final ListView<GroupRoomFriend> unreadListView;
  private final ListView<GroupRoomFriend> readListView;
  private final boolean isLightMode;
  private Consumer<GroupRoomFriend> onItemClick;

  private Label unreadLabel;
  private Label readLabel;
  private String roomId;
  private String msgKey;
  private int pendingUnreadCount = 0;
  private int pendingReadCount = 0;

  public MessageReaderListDialog(boolean isLightMode) {
    this.isLightMode = isLightMode;
    this.dialogStage = new Stage();
    this.unreadListView = new ListView<>();
    this.readListView = new ListView<>();
    // Whenever the stage hides, including the auto-close on focus loss, the dialog leaves the
    // registry so later refreshes skip it.
    dialogStage.setOnHidden(evt -> OPEN_DIALOGS.remove(MessageReaderListDialog.this));
  }

  public void showCenteredInArea(
      double areaScreenX, double areaScreenY, double areaW, double areaH, Stage owner) {
    Screen screen =
        Screen.getScreensForRectangle(areaScreenX, areaScreenY, areaW, areaH).stream()
            .findFirst()
            .orElse(Screen.getPrimary());
    double availH = screen.getVisualBounds().getHeight();
    double availW = screen.getVisualBounds().getWidth();

    // 寬度 300-420，約區域 50% 寬；高度 460-760，約區域 75% 高
    double w = Math.max(300, Math.min(420, Math.min(areaW * 0.50, availW * 0.30)));
    double h = Math.max(460, Math.min(760, Math.min(areaH * 0.75, availH * 0.70)));

    buildScene(w, h);

    if (owner != null) dialogStage.initOwner(owner);
    // Centers the dialog on the area, not the screen; when it is larger than the area, the offsets
    // go negative and it overhangs evenly.
    dialogStage.setX(areaScreenX + (areaW - w) / 2);
    dialogStage.setY(areaScreenY + (areaH - h) / 2);
    dialogStage.show();
    // Registration needs both ids, because reloadDataFromDb returns early without them; if
    // setReadTarget comes after show, it registers there instead.
    if (StringUtils.isNotBlank(roomId) && StringUtils.isNotBlank(msgKey)) {
      OPEN_DIALOGS.add(this);
    }
  }

  private void buildScene(double w, double h) {
    // initStyle only works before the stage is first shown, so buildScene and showCenteredInArea
    // can run only once per instance; a second call throws.
    dialogStage.initStyle(StageStyle.TRANSPARENT);
    dialogStage.setWidth(w);
    dialogStage.setHeight(h);

    String bg = isLightMode ? L_BG : D_BG;
    String divider = isLightMode ? L_DIVIDER : D_DIVIDER;
    String border = isLightMode ? "#d1d5db" : "#52525e";
    String shadow =
        isLightMode
            ? "dropshadow(gaussian,rgba(0,0,0,0.14),20,0,0,5)"
            : "dropshadow(gaussian,rgba(0,0,0,0.65),26,0,0,7)";

    // The clip repeats the 14px corner radius, so the list content cannot paint past the rounded
    // border.
    Rectangle clip = new Rectangle(w, h);
    clip.setArcWidth(14);
    clip.setArcHeight(14);

    BorderPane root = new BorderPane();
    root.setClip(clip); // 強制圓角裁切
    root.setStyle(
        "-fx-background-color:"
            + bg
            + ";"
            + "-fx-background-radius:14;"
            + "-fx-border-color:"
            + border
            + ";"
            + "-fx-border-width:1;"
            + "-fx-border-radius:14;"
            + "-fx-effect:"
            + shadow
            + ";");

    // ─── 標題列（置中）────────────────────────────────────────
    HBox titleBar = new HBox();
    titleBar.setAlignment(Pos.CENTER);
    titleBar.setPadding(new Insets(14, 16, 13, 16));
    titleBar.setStyle(
        "-fx-border-color: transparent transparent "
            + divider
            + " transparent;-fx-border-width: 0 0 1 0;");
    Label title = new Label("訊息接收人列表");
    title.setStyle(
        "-fx-font-size:14px; -fx-font-weight:bold;"
            + (isLightMode ? "-fx-text-fill:" + L_TEXT_PRI + ";" : "-fx-text-fill:" + D_TEXT_PRI + ";"));
    titleBar.getChildren().add(title);
    root.setTop(titleBar);

    // ─── 未讀區 / 分隔線 / 已讀區 ──────────────────────────────
    VBox unreadSection = createSection(true);
    VBox readSection = createSection(false);
    VBox.setVgrow(unreadSection, Priority.ALWAYS);
    VBox.setVgrow(readSection, Priority.ALWAYS);
    // The labels only exist after createSection runs, so counts passed to setData before showing
    // are cached in the pending fields and applied here.
    if (unreadLabel != null) {
      unreadLabel.setText("未讀人 (" + pendingUnreadCount + ")");
    }
    if (readLabel != null) {
      readLabel.setText("已讀人 (" + pendingReadCount + ")");
    }
    VBox center = new VBox(0);
    center.getChildren().addAll(unreadSection, makeDivider(divider), readSection);
    root.setCenter(center);

    // ─── Scene ────────────────────────────────────────────────
    Scene scene = new Scene(root);
    // A null fill, together with the TRANSPARENT stage style, keeps the area outside the rounded
    // clip see-through.
    scene.setFill(null);
    // The stylesheet is passed inline as a data: URL, so the generated CSS text must not contain
    // characters that break URL parsing.
    scene.getStylesheets().add(buildCss());
    dialogStage.setScene(scene);

    // ── 失焦自動關閉（主畫面被點回即關閉）
    dialogStage
        .focusedProperty()
        .addListener(
            (obs, o, focused) -> {
              // The dialog acts as a popup: it closes when focus goes back to the owner or
              // anywhere else.
              if (!focused) close();
            });
  }

  /** 可視的分隔線（1px 高，確保在對話框背景中可見）*/
  private Region makeDivider(String color) {
    Region sep = new Region();
    sep.setPrefHeight(1);
    sep.setMinHeight(1);
    sep.setMaxHeight(1);
    sep.setStyle("-fx-background-color:" + color + ";");
    return sep;
  }

  private String buildCss() {
    String thumb = isLightMode ? "#c8cacf" : "#52525a";
    String tHover = isLightMode ? "#b0b2b8" : "#6a6a72";
    String lHover = isLightMode ? L_HOVER : D_HOVER;
    return "data:text/css,"
        + ".scroll-bar:vertical{-fx-pref-width:5px;-fx-background-color:transparent;}"
        + ".scroll-bar:vertical .thumb{-fx-background-color:"
        + thumb
        + ";-fx-background-radius:3px;}"
        + ".scroll-bar:vertical .thumb:hover{-fx-background-color:"
        + tHover
        + ";}"
        + ".scroll-bar:vertical .track{-fx-background-color:transparent;}"
        + ".scroll-bar .increment-button,.scroll-bar .decrement-button{-fx-opacity:0;}"
        + ".list-view{-fx-background-color:transparent;-fx-padding:0;}"
        + ".list-cell{-fx-background-color:transparent;-fx-padding:0;}"
        + ".list-cell:filled:hover{-fx-background-color:"
        + lHover
        + ";}"
        + ".list-cell:filled:selected{-fx-background-color:"
        + lHover
        + ";}";
  }

  private VBox createSection(boolean isUnread) {
    VBox box = new VBox(0);
    String sectionBg = isLightMode ? L_SECTION_BG : D_SECTION_BG;
    String headerText = isLightMode ? L_TEXT_SEC : D_TEXT_SEC;
    // 小節顏色條（未讀紅 / 已讀綠）
    String accentColor = isUnread
        ? (isLightMode ? COLOR_UNREAD_L : COLOR_UNREAD_D)
        : (isLightMode ? COLOR_READ_L : COLOR_READ_D);

    // 標題列
    Region accentBar = new Region();
    // The 3x14 bar is the red or green marker beside the section title.
    accentBar.setPrefSize(3, 14);
    accentBar.setStyle("-fx-background-color:" + accentColor + "; -fx-background-radius:2;");

    Label sectionLabel = new Label();
    sectionLabel.setStyle(
        "-fx-font-size:12px; -fx-font-weight:bold; -fx-text-fill:" + headerText + ";");
    // Keeps the header labels so setData and buildScene can update the counts later.
    if (isUnread) unreadLabel = sectionLabel;
    else readLabel = sectionLabel;

    HBox headerRow = new HBox(8);
    headerRow.setAlignment(Pos.CENTER_LEFT);
    headerRow.setPadding(new Insets(8, 12, 8, 12));
    headerRow.setStyle("-fx-background-color:" + sectionBg + ";");
    headerRow.getChildren().addAll(accentBar, sectionLabel);

    String bg = isLightMode ? L_BG : D_BG;
    ListView<GroupRoomFriend> listView = isUnread ? unreadListView : readListView;
    listView.setStyle(
        "-fx-background-color:" + bg + "; -fx-control-inner-background:" + bg + ";");
    VBox.setVgrow(listView, Priority.ALWAYS);

    listView.setCellFactory(
        lv ->
            new ListCell<GroupRoomFriend>() {
              // Each cell reuses one avatar view, but the row and labels are rebuilt on every
              // updateItem.
              private final ImageView avatar = new ImageView();

              {
                avatar.setFitWidth(AVATAR_PX);
                avatar.setFitHeight(AVATAR_PX);
                avatar.setPreserveRatio(false);
                avatar.setSmooth(true);
              }

              @Override
              protected void updateItem(GroupRoomFriend item, boolean empty) {
                super.updateItem(item, empty);
                // Empty or recycled cells clear the graphic and image so a previous person's
                // avatar does not show.
                if (empty || item == null) {
                  setGraphic(null);
                  avatar.setImage(null);
                  return;
                }

                // 大頭貼（從來源圖片縮放 + 圓角產生）
                try {
                  // An avatar that fails to load or scale just leaves the image blank; the row
                  // still shows the name and status.
                  Image src =
                      BelieveManager.getSessionManager()
                          .getCacheImageIcon(item.getJid(), item.getHead());
                  avatar.setImage(
                      src != null
                          ? ImageFromUrl.createHighQualityRoundedImage(
                              src, AVATAR_PX, AVATAR_RADIUS)
                          : null);
                } catch (Exception ignored) {
                  avatar.setImage(null);
                }

                // 姓名
                Label name = new Label(item.getName());
                name.setStyle(
                    "-fx-font-size:13px;"
                        + (isLightMode ? "-fx-text-fill:" + L_TEXT_PRI + ";"
                                       : "-fx-text-fill:" + D_TEXT_PRI + ";"));

                // 彈性空間
                Region spacer = new Region();
                HBox.setHgrow(spacer, Priority.ALWAYS);

                // 右側 已讀/未讀 標籤（以顏色區分）
                String readC = isLightMode ? COLOR_READ_L : COLOR_READ_D;
                String unreadC = isLightMode ? COLOR_UNREAD_L : COLOR_UNREAD_D;
                Label status = new Label(item.isRead() ? "已讀" : "未讀");
                status.setStyle(
                    "-fx-font-size:12px;"
                        + (item.isRead()
                            ? "-fx-text-fill:" + readC + ";"
                            : "-fx-text-fill:" + unreadC + "; -fx-font-weight:bold;"));

                // 組裝 Row
                HBox row = new HBox(10);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setPadding(new Insets(10, 12, 10, 12));
                row.getChildren().addAll(avatar, name, spacer, status);

                // A click fires the callback first and then closes. Closing triggers the onHidden
                // hook, which removes this dialog from the registry.
                row.setOnMouseClicked(
                    e -> {
                      if (onItemClick != null) onItemClick.accept(item);
                      MessageReaderListDialog.this.close();
                    });

                setGraphic(row);
              }
            });

    box.getChildren().addAll(headerRow, listView);
    return box;
  }

  // ─── Public API ───────────────────────────────────────────────────────────

  public void setReadTarget(String roomId, String msgKey) {
    this.roomId = roomId;
    this.msgKey = msgKey;
    // If the stage is not showing yet, registration waits until showCenteredInArea.
    if (dialogStage.isShowing() && StringUtils.isNotBlank(roomId) && StringUtils.isNotBlank(msgKey)) {
      OPEN_DIALOGS.add(this);
    }
  }

  /**
   * Room ids are compared case-insensitively. Every open dialog for the room reloads, whatever its
   * message key.
   */
  public static void refreshOpenDialogsForRoom(String roomId) {
    if (StringUtils.isBlank(roomId)) {
      return;
    }
    // The loop touches stages and list views, so it must run on the JavaFX thread; calls from
    // other threads are posted with runLater.
    Runnable refreshTask = () -> {
      int refreshed = 0;
      // The loop iterates over a snapshot so entries can be removed during the pass; dialogs that
      // are no longer showing are dropped here.
      for (MessageReaderListDialog dialog : new ArrayList<>(OPEN_DIALOGS)) {
        if (dialog == null || !dialog.dialogStage.isShowing()) {
          OPEN_DIALOGS.remove(dialog);
          continue;
        }
        if (StringUtils.equalsIgnoreCase(dialog.roomId, roomId)) {
          dialog.reloadDataFromDb();
          refreshed++;
        }
      }
      if (refreshed > 0) {
        logger.info("[READ_RECEIPT_TRACE] stage=reader_dialog_refresh roomId={} refreshed={}", roomId, refreshed);
      }
    };
    if (Platform.isFxApplicationThread()) {
      refreshTask.run();
    } else {
      Platform.runLater(refreshTask);
    }
  }

  private void reloadDataFromDb() {
    if (StringUtils.isBlank(roomId) || StringUtils.isBlank(msgKey)) {
      return;
    }
    try {
      List<GroupRoomFriend> readers = new ArrayList<>();
      // Fills the list in place; any failure is logged and the current lists stay unchanged.
      GroupRoomFriendService.loadGroupMembers(roomId, msgKey, readers);
      setData(readers);
    } catch (Exception ex) {
      logger.warn("[READ_RECEIPT_TRACE] stage=reader_dialog_refresh_failed roomId={} msgKey={}", roomId, msgKey, ex);
    }
  }

  /**
   * Splits the list by isRead into the two sections and replaces both lists' items. An empty list
   * shows zero in both counts.
   */
  public void setData(List<GroupRoomFriend> list) {
    List<GroupRoomFriend> unread = new ArrayList<>();
    List<GroupRoomFriend> read = new ArrayList<>();
    for (GroupRoomFriend r : list) {
      if (r.isRead()) read.add(r);
      else unread.add(r);
    }
    unreadListView.setItems(FXCollections.observableArrayList(unread));
    readListView.setItems(FXCollections.observableArrayList(read));
    if (unreadLabel != null) unreadLabel.setText("未讀人 (" + unread.size() + ")");
    if (readLabel != null) readLabel.setText("已讀人 (" + read.size() + ")");
    // The counts are kept so a scene built later starts with the right header numbers.
    pendingUnreadCount = unread.size();
    pendingReadCount = read.size();
  }

  public void setOnItemClick(Consumer<GroupRoomFriend> callback) {
    this.onItemClick = callback;
  }

  public void close() {
    dialogStage.close();
  }
}
