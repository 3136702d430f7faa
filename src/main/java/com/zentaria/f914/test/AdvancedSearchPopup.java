/*
 * Shows a text field that, once it holds two or more characters, fills a list with five made-up
 * matches and shows that list in a popup just below the field. Typing and pressing Enter both go
 * to performSearch. It rebuilds the list on the FX thread and then calls showPopup or hidePopup.
 * Clicking an entry copies it into the field. The selectingResult flag is shared by the click
 * handler and the text listener, so that copying a chosen entry does not start another search.
 */
package com.zentaria.f914.test;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.scene.Scene;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;

public class AdvancedSearchPopup extends Application {

    private Popup searchPopup;
    private ListView<String> resultsList;
    private TextField searchField;
    /**
     * True only while a clicked result is being written into the field; the text listener returns
     * early while it is set.
     */
    private boolean selectingResult;

    @Override
    public void start(Stage primaryStage) {
        // 创建输入框
        searchField = new TextField();
        searchField.setPromptText("输入搜索内容...");
        // 添加文本变化监听器
        searchField.textProperty().addListener((observable, oldValue, newValue) -> {
            if (selectingResult) {
                return;
            }
            // For example "a" hides the popup and "ab" searches. "  " is long enough here but is
            // hidden by performSearch's blank check. Pressing Enter calls performSearch directly,
            // so it skips this two-character minimum.
            if (newValue.length() >= 2) { // 输入2个字符以上才搜索
                performSearch(newValue);
            } else {
                hidePopup();
            }
        });
        // 添加按Enter键搜索
        searchField.setOnAction(e -> performSearch(searchField.getText()));
        // 初始化弹窗
        initializePopup();
        // 布局
        VBox root = new VBox(searchField);
        Scene scene = new Scene(root, 400, 300);
        primaryStage.setScene(scene);
        primaryStage.show();
    }

    private void initializePopup() {
        searchPopup = new Popup();

        resultsList = new ListView<>();
        resultsList.setPrefSize(300, 200);
        resultsList.setStyle("-fx-border-color: #ccc; -fx-border-width: 1px;");

        // 添加到弹窗内容
        searchPopup.getContent().add(resultsList);
        searchPopup.setAutoHide(true); // 点击外部自动关闭

        // 添加列表项点击事件
        resultsList.setOnMouseClicked(event -> {
            // Only single-click events act; the second event of a double-click has a count of 2
            // and is ignored.
            if (event.getClickCount() == 1) {
                String selected = resultsList.getSelectionModel().getSelectedItem();
                // Clicking empty space in the list leaves nothing selected, so nothing happens.
                if (selected != null) {
                    // The flag keeps the text listener from running a new search for the chosen
                    // item, so the popup stays hidden.
                    selectingResult = true;
                    searchField.setText(selected);
                    selectingResult = false;
                    hidePopup();
                }
            }
        });
    }

    /**
     * Blank queries such as "   " close the popup without touching the list.
     */
    private void performSearch(String query) {
        if (query.trim().isEmpty()) {
            hidePopup();
            return;
        }

        // runLater queues the list rebuild to run later on the FX application thread rather than
        // inside the calling listener.
        Platform.runLater(() -> {
            // 模拟搜索结果
            resultsList.getItems().clear();
            // The loop always adds five entries; for "ab" the list reads "ab 结果 1" through "ab 结果
            // 5".
            for (int i = 1; i <= 5; i++) {
                resultsList.getItems().add(query + " 结果 " + i);
            }

            if (resultsList.getItems().isEmpty()) {
                hidePopup();
            } else {
                showPopup();
            }
        });
    }

    private void showPopup() {
        // Hiding first means a repeated search shows the popup again at the field's current screen
        // position.
        if (searchPopup.isShowing()) {
            searchPopup.hide();
        }

        // 计算弹窗位置（在输入框下方）
        Bounds bounds = searchField.localToScreen(searchField.getBoundsInLocal());
        // Popup.show takes screen coordinates, so the field's bounds are converted to screen space
        // and the popup's top-left lands at the field's bottom-left corner.
        searchPopup.show(
                searchField.getScene().getWindow(),
                bounds.getMinX(),
                bounds.getMaxY()
        );
    }

    private void hidePopup() {
        if (searchPopup.isShowing()) {
            searchPopup.hide();
        }
    }

    public static void main(String[] args) {
        launch(args);
    }
}
