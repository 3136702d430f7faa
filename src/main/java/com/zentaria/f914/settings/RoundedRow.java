/*
 * A settings row that loads its own layout from /settings/RoundedRow.fxml, using itself as both
 * root and controller. It then offers a left slot and a right slot. The left slot holds the
 * default leftLabel or a replacement node tracked by leftNode, and each left setter swaps
 * whichever is at child index 0. The right slot is rightPane, which holds a text label, icons or a
 * custom node. applyThemeToRow toggles dark and light classes on the row, the label and the pane.
 * It adds a chevron only while rightNode is null.
 */
package com.zentaria.f914.settings;

import com.zentaria.f914.util.FontManager;
import com.zentaria.f914.util.LocalizedFxmlLoader;
import com.zentaria.f914.util.LogSanitizer;

import java.io.IOException;
import java.net.URL;

import javafx.beans.property.StringProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

public class RoundedRow extends HBox {

  @FXML
  private Label leftLabel;

  /**
   * Not injected from FXML: it stays null until setRightText or setRightTextWithIcon creates it,
   * so getRightText needs one of those to have run first.
   */
  private Label rightLabel;

  @FXML
  private StackPane rightPane;

  private Node leftNode;
  /**
   * A non-null value makes applyThemeToRow keep the right side and skip the chevron; setRightText
   * and setRightTextWithIcon set it too.
   */
  private Node rightNode;

  /** 預設建構子會自動載入 FXML */
  public RoundedRow() {
    // A failed load is only logged, leaving leftLabel and rightPane null so later setters throw
    // NullPointerException.
    LocalizedFxmlLoader fxmlLoader = new LocalizedFxmlLoader(
        getClass().getResource("/settings/RoundedRow.fxml"));
    fxmlLoader.setRoot(this);
    fxmlLoader.setController(this);
    try {
      fxmlLoader.load();
    } catch (IOException e) {
      LogSanitizer.logException(e);
    }
  }

  // ==== 左側明細 ====
  public void setLeftText(String text) {
    // Restoring first puts leftLabel back if a custom left node had replaced it, so the text lands
    // in a shown label.
    restoreDefaultLeftLabel();
    leftLabel.setText(text);
  }
  public void setLeftTextWithDescription(String title, String description) {
    VBox vbox = new VBox(2);
    vbox.getStyleClass().add("label-vbox");
    Label titleLabel = new Label(title);
    titleLabel.getStyleClass().addAll("row-title-label", "label-left");
    if (description != null && !description.isEmpty()) {
      Label descLabel = new Label(description);
      descLabel.getStyleClass().addAll("row-description-label", "label2-value");
      vbox.getChildren().addAll(titleLabel, descLabel);
    } else {
      vbox.getChildren().addAll(titleLabel);
    }
    // 直接使用 setLeftNode 方法，這會自動清理現有節點
    setLeftNode(vbox);
  }

  /**
   * 設定左側為單選按鈕和文字的組合
   * @param name 文字內容
   * @param selected 是否選中
   * @param group ToggleGroup，用於單選功能
   * @param onSelect 選中時的回調函數
   */
  public void setLeftRadioItem(String name, boolean selected, javafx.scene.control.ToggleGroup group, javafx.event.EventHandler<javafx.event.ActionEvent> onSelect) {
      setLeftRadioItem(name, selected, group, onSelect, null);
  }

  /**
   * A null group throws IllegalArgumentException after the button is built but before the row
   * changes. The selected circle is visible only while the button is selected, covering the
   * unselected one.
   */
  public void setLeftRadioItem(String name, boolean selected, javafx.scene.control.ToggleGroup group,
                               javafx.event.EventHandler<javafx.event.ActionEvent> onSelect, String fontStack) {
      // 創建 HBox 來包含單選按鈕和文字
      HBox box = new HBox(8);
      box.setAlignment(javafx.geometry.Pos.CENTER_LEFT);
      
      // 創建單選按鈕
      javafx.scene.control.RadioButton rb = new javafx.scene.control.RadioButton();
      rb.getStyleClass().add("color-radio");
      // 將圖形設為 StackPane，內含兩個圓圈
      javafx.scene.layout.StackPane graphic = new javafx.scene.layout.StackPane();
      graphic.setPrefSize(20, 20);
      javafx.scene.shape.Circle unselectedCircle = new javafx.scene.shape.Circle(8);
      unselectedCircle.getStyleClass().addAll("color-circle", "color-circle-unselected");
      javafx.scene.shape.Circle selectedCircle = new javafx.scene.shape.Circle(8);
      selectedCircle.getStyleClass().addAll("color-circle", "color-circle-selected");
      // 用 visibleProperty 綁定選取狀態
      selectedCircle.visibleProperty().bind(rb.selectedProperty());
      graphic.getChildren().addAll(unselectedCircle, selectedCircle);
      rb.setGraphic(graphic);
      
      if (group != null) {
          rb.setToggleGroup(group);
          rb.setSelected(selected);
          if (onSelect != null) {
              rb.setOnAction(onSelect);
          }
          
          // 創建文字標籤
          javafx.scene.control.Label nameLabel = new javafx.scene.control.Label(name);
          nameLabel.getStyleClass().add("radio-item-label");
          if (fontStack != null && !fontStack.isBlank()) {
              nameLabel.setStyle(FontManager.mergeFontStyle(nameLabel.getStyle(), fontStack));
              FontManager.lockFontOverride(nameLabel); // 跳過全域 FontManager 覆蓋
          }
          
          // 將元件加入 HBox
          box.getChildren().addAll(rb, nameLabel);
          
          // 設置到左側
          setLeftNode(box);
      } else {
          throw new IllegalArgumentException("ToggleGroup cannot be null");
      }
  }

  /**
   * The first replacement removes leftLabel; later ones remove the previous custom node. Index 0
   * keeps the new node left of rightPane.
   */
  public void setLeftNode(Node node) {
    if (leftNode != null) {
      getChildren().remove(leftNode);
    } else {
      // 只有第一次時才把預設 leftLabel 移除
      getChildren().remove(leftLabel);
    }
    leftNode = node;
    getChildren().add(0, node);
  }

  // ==== 右側明細 ====
  public void setRightText(String text) {
    // Later calls only change the label's text; they do not put it back if something else has
    // since replaced rightPane's contents.
    if (rightLabel == null) {
      rightLabel = new Label(text);
      HBox box = new HBox(5, rightLabel);
      box.setAlignment(Pos.CENTER_RIGHT);
      rightNode = box;
      rightPane.getChildren().setAll(box);
    } else {
      rightLabel.setText(text);
    }
  }

  public void setRightTextWithIcon(String text, Node icon) {
    if (rightLabel == null) {
      rightLabel = new Label(text);
    } else {
      rightLabel.setText(text);
    }
    // A new HBox is built each call; adding rightLabel to it detaches the label from any earlier
    // box.
    HBox box = new HBox(5, rightLabel, icon);
    box.setAlignment(Pos.CENTER_RIGHT);
    rightNode = box;
    rightPane.getChildren().setAll(box);
  }

  public String getRightText() {
    return rightLabel.getText();
  }

  public Label getRightLabel() {
    return rightLabel;
  }

  /**
   * Icons accumulate in the HBox already in rightPane: after setRightText("On") the pane holds
   * [label], and addRightIcon(x) makes it [label, x]. rightNode is left unchanged.
   */
  public void addRightIcon(Node icon) {
    // 取得或建立一個 HBox 當容器
    Node current = rightPane.getChildren().isEmpty() ? null : rightPane.getChildren().get(0);
    HBox box;
    if (current instanceof HBox) {
      box = (HBox) current;
    } else {
      box = new HBox(5);
      box.setAlignment(Pos.CENTER_RIGHT);
      if (rightLabel != null) {
        box.getChildren().add(rightLabel);
      }
    }
    box.getChildren().add(icon);
    rightPane.getChildren().setAll(box);
  }


  public StackPane getRightPane() {
    return rightPane;
  }

  public void setRightNode(Node node) {
    rightNode = node;
    rightPane.getChildren().setAll(node);
  }


  public StringProperty rightTextProperty() {
    // Works only when the pane's first child is a bare Label; after setRightText that child is an
    // HBox, so this throws IllegalStateException.
    if (!rightPane.getChildren().isEmpty() && rightPane.getChildren().get(0) instanceof Label) {
      return ((Label) rightPane.getChildren().get(0)).textProperty();
    }
    throw new IllegalStateException("RightPane 目前不是 Label，無法綁定文字屬性");
  }


  public void setOnRightClick(Runnable action) {
    rightPane.setOnMouseClicked(event -> action.run());
  }

  // ==== 樣式設定 ====
  public void setRowStyle(String styleClass) {
    getStyleClass().clear();
    getStyleClass().add(styleClass);
  }

  public void setLeftStyle(String styleClass) {
    leftLabel.getStyleClass().clear();
    leftLabel.getStyleClass().add(styleClass);
  }

  public void setRightStyle(String styleClass) {
    rightPane.getStyleClass().clear();
    rightPane.getStyleClass().add(styleClass);
  }
  /**
   * Arguments (4, 6, 10, 12) give top 4, right 12, bottom 6, left 10.
   */
  public void setRoundedRowPadding(int top, int bottom, int left, int right) {
    // Insets 的參數順序為 top, right, bottom, left
    setPadding(new Insets(top, right, bottom, left));
  }


  /**
   * 取得 RoundedRow 本體的樣式類別清單
   */
  public javafx.collections.ObservableList<String> getRowStyleClass() {
    return getStyleClass();
  }
  public String getRowStyle() {
    javafx.collections.ObservableList<String> styleClasses = getStyleClass();
    return styleClasses.isEmpty() ? "" : styleClasses.get(0);
  }
  /**
   * 取得 leftLabel 的樣式類別清單
   */
  public javafx.collections.ObservableList<String> getLeftStyleClass() {
    return leftLabel.getStyleClass();
  }

  /**
   * 取得 rightPane 的樣式類別清單
   */
  public javafx.collections.ObservableList<String> getRightStyleClass() {
    return rightPane.getStyleClass();
  }

  /**
   * Any theme other than "dark", compared ignoring case, counts as light; a null theme throws.
   */
  public void applyThemeToRow(String theme) {
    // Reads the first class before the theme classes change, then re-adds it if the removal
    // dropped it and it is not itself a theme class.
    String baseStyle = getRowStyle();

    // row-dark / row-light
    javafx.collections.ObservableList<String> rowClasses = getStyleClass();
    // With classes [card, row-dark] and theme "light", baseStyle is card, removal leaves [card],
    // row-light is appended, and nothing is re-added.
    rowClasses.removeAll("row-dark", "row-light");
    rowClasses.add(theme.equalsIgnoreCase("dark") ? "row-dark" : "row-light");
    if (baseStyle != null && !baseStyle.isEmpty() && !rowClasses.contains(baseStyle)
        && !baseStyle.equals("row-dark") && !baseStyle.equals("row-light")) {
      rowClasses.add(baseStyle);
    }

    // left-dark / left-light
    javafx.collections.ObservableList<String> leftClasses = leftLabel.getStyleClass();
    leftClasses.removeAll("left-dark", "left-light");
    leftClasses.add(theme.equalsIgnoreCase("dark") ? "left-dark" : "left-light");

    // right-dark / right-light
    javafx.collections.ObservableList<String> rightClasses = rightPane.getStyleClass();
    rightClasses.removeAll("right-dark", "right-light");
    rightClasses.add(theme.equalsIgnoreCase("dark") ? "right-dark" : "right-light");

    // ⛔ 如果 rightPane 有自訂內容（例如 ToggleSwitch），就不要清空、也不要加 chevron
    if (this.rightNode != null) {
      return;
    }
    // 清空舊的右側圖示與 label（僅在沒有自訂 rightNode 時）
    clearRightIcons();

    // 加入主題對應的 chevronRight ImageView
    boolean isDark = theme.equalsIgnoreCase("dark");
    String iconPath = isDark ? "/images/dark/chevronRight.png" : "/images/chevronRight.png";

    URL url = getClass().getResource(iconPath);
    if (url != null) {
      Image icon = new Image(url.toExternalForm());
      ImageView iv = new ImageView(icon);
      iv.setFitWidth(16);
      iv.setFitHeight(16);
      // clearRightIcons has just emptied rightPane, so addRightIcon builds a fresh HBox with
      // rightLabel if it exists; repeated theme changes replace the chevron rather than stack
      // copies.
      addRightIcon(iv);
    } else {
      // Without the resource, the right pane stays empty.
      LogSanitizer.out("找不到圖標資源：" + iconPath);
    }
  }

  public void clearRightIcons() {
    // 清除自訂右側節點（例如 toggle），確保切換主題或重新套用時不會留下舊控制元件。
    rightNode = null;
    rightPane.getChildren().clear();
  }

  // 🧩 工具方法，建立圖示 ImageView
  private Node createIcon(Image image) {
    ImageView iv = new ImageView(image);
    iv.setFitWidth(16);
    iv.setFitHeight(16);
    return iv;
  }

  public void hideLeft() {
    // Unmanaging takes the label out of layout so it uses no space; a custom left node is not
    // affected.
    leftLabel.setText(null);
    leftLabel.setVisible(false);
    leftLabel.setManaged(false);
  }

  // 恢復顯示（若須重設文字）
  public void showLeft(String text) {
    restoreDefaultLeftLabel();
    leftLabel.setText(text);
    leftLabel.setVisible(true);
    leftLabel.setManaged(true);
  }

  private void restoreDefaultLeftLabel() {
    // Nulling leftNode makes the next setLeftNode remove leftLabel, and the contains check avoids
    // adding the label twice.
    if (leftNode != null) {
      getChildren().remove(leftNode);
      leftNode = null;
    }
    if (!getChildren().contains(leftLabel)) {
      getChildren().add(0, leftLabel);
    }
  }

  // 隱藏預設的 leftLabel 和 rightPane，顯示全寬節點
  public void setFullWidthNode(Node node) {
    // 移除預設的 leftLabel 和 rightPane
    getChildren().clear();

    // 讓節點佔滿整個 RoundedRow
    javafx.scene.layout.HBox.setHgrow(node, javafx.scene.layout.Priority.ALWAYS);

    // 加入傳入的節點
    getChildren().add(node);
  }
}
