/*
 * Pops up a list of placeholder results under a text field when Enter is pressed. start builds the
 * field and calls initializePopup once, which creates the shared Popup and its VBox. After that,
 * each Enter runs handleSearch. handleSearch hides the popup for blank input. Otherwise it
 * rebuilds the VBox children and then either shows the popup or hides and re-shows it so the
 * position is recomputed.
 */
package com.zentaria.f914.test;

import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;

public class SearchPopupExample extends Application {

	/**
	 * Created once in initializePopup and reused on every search. handleSearch relies on start
	 * having called initializePopup first.
	 */
	private Popup searchPopup;
	private VBox popupContent;
	private TextField searchField;

	@Override
	public void start(Stage primaryStage) {
		// 创建主界面
		searchField = new TextField();
		searchField.setPromptText("输入搜索内容并按回车");

		// 设置搜索框的事件处理器
		searchField.setOnAction(event -> handleSearch());

		// 创建主布局
		VBox root = new VBox(10);
		root.setPadding(new Insets(15));
		root.getChildren().add(searchField);

		// 初始化Popup
		initializePopup();

		// 创建场景并显示
		Scene scene = new Scene(root, 400, 300);
		primaryStage.setScene(scene);
		primaryStage.setTitle("搜索示例");
		primaryStage.show();
	}

	/**
	 * Must run before any search, because handleSearch dereferences searchPopup and popupContent.
	 */
	private void initializePopup() {
		searchPopup = new Popup();

		// 创建Popup内容
		popupContent = new VBox(5);
		popupContent.setStyle("-fx-background-color: white; -fx-border-color: #ccc; -fx-padding: 10px;");
		popupContent.setPrefWidth(300);

		// 添加到Popup
		searchPopup.getContent().add(popupContent);
		// With auto-hide, a click elsewhere closes the popup. The next Enter finds it not showing
		// and shows it again.
		searchPopup.setAutoHide(true); // 点击外部时自动关闭Popup
	}

	private void handleSearch() {
		String searchText = searchField.getText().trim();

		// Because the text is trimmed first, input made only of spaces also counts as empty and
		// hides the popup.
		if (searchText.isEmpty()) {
			searchPopup.hide(); // 搜索内容为空时隐藏Popup
			return;
		}

		// 更新Popup内容
		updatePopupContent(searchText);

		// 如果Popup未显示，则显示它
		if (!searchPopup.isShowing()) {
			showPopup();
		} else {
			// 如果Popup已显示，重新定位到搜索框下方
			repositionPopup();
		}
	}

	private void updatePopupContent(String searchText) {
		// 清空之前的内容
		popupContent.getChildren().clear();

		// 添加搜索结果标题
		Label title = new Label("搜索结果: " + searchText);
		title.setStyle("-fx-font-weight: bold; -fx-font-size: 14px;");

		// 添加示例搜索结果
		Label result = new Label("这是 " + searchText + " 的搜索结果...");
		// 可以在这里添加更多实际的搜索逻辑
		for (int i = 1; i <= 3; i++) {
			Label item = new Label(searchText + " 结果项 " + i);
			item.setStyle("-fx-padding: 5px; -fx-border-color: #eee; -fx-border-width: 0 0 1px 0;");
			popupContent.getChildren().add(item);
		}

		// 添加到布局中
		popupContent.getChildren().add(0, title);
		popupContent.getChildren().add(1, result);
	}

	/**
	 * The position is recomputed from the field's current screen coordinates on every call.
	 * localToScreen needs the field to be in a shown window, which holds once start has displayed
	 * the stage.
	 */
	private void showPopup() {
		// 计算Popup显示位置：搜索框底部向右偏移
		double x = searchField.localToScreen(0, 0).getX() + 50; // 右偏移50像素
		double y = searchField.localToScreen(0, searchField.getHeight()).getY() + 20; // 向下偏移20像素

		// 显示Popup
		searchPopup.show(searchField.getScene().getWindow(), x, y);
	}

	/**
	 * hide followed by showPopup is what moves the popup to a freshly computed position.
	 */
	private void repositionPopup() {
		// 重新定位Popup（先隐藏再显示在新位置）
		searchPopup.hide();
		showPopup();
	}

	public static void main(String[] args) {
		// launch creates this Application and calls start on the FX thread.
		launch(args);
	}
}
