/*
 * Shows a dark, rounded notification card in a popup at the bottom-right corner of the primary
 * screen, fades it in, and after five seconds fades it out and hides the popup.
 * showCustomNotification takes the card size as arguments and uses it for the layout, the clip and
 * the screen position, so changing the width or height moves the card too. Each call creates its
 * own popup, nodes and two fade transitions. The delayed fade-out's finish handler closes the
 * popup.
 */
package com.zentaria.f914.test;

import javafx.animation.FadeTransition;
import javafx.application.Application;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.stage.Popup;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;

public class CustomNotificationDemo extends Application {

    private static final double NOTIFICATION_WIDTH = 350;
    private static final double NOTIFICATION_HEIGHT = 120;

    @Override
    public void start(Stage primaryStage) {
        Button btnShow = new Button("显示通知");
        btnShow.setOnAction(e -> {
            showCustomNotification(primaryStage, "任务完成", "文件已成功保存！",
                    true, NOTIFICATION_WIDTH, NOTIFICATION_HEIGHT);
        });

        StackPane root = new StackPane(btnShow);
        Scene scene = new Scene(root, 300, 200);
        primaryStage.setScene(scene);
        primaryStage.setTitle("自定义通知演示");
        primaryStage.show();
    }

    public static void showCustomNotification(Stage owner, String title, String message,
                                              boolean withIcon, double width, double height) {
        Popup popup = new Popup();
        // A click outside the popup can close it before the fade-out.
        popup.setAutoHide(true);

        // 通知内容容器
        VBox content = new VBox();
        content.setPrefSize(width, height);
        // The preferred and maximum sizes both equal the given size, which matches the clip below.
        content.setMaxSize(width, height);
        content.setStyle("-fx-background-color: rgba(50, 50, 50, 0.9); " +
                "-fx-background-radius: 10;");

        // 标题区域
        HBox titleBox = new HBox(8);
        titleBox.setAlignment(Pos.TOP_LEFT);
        titleBox.setPadding(new Insets(12, 12, 5, 12));

        // If the resource is missing, getResourceAsStream returns null and building the Image
        // fails.
        if (withIcon) {
            ImageView icon = new ImageView(
                    new Image(CustomNotificationDemo.class
                            .getResourceAsStream("/images/believe-87x87.png"))
            );
            icon.setFitWidth(24);
            icon.setFitHeight(24);
            titleBox.getChildren().add(icon);
        }

        Label titleLabel = new Label(title);
        titleLabel.setStyle("-fx-font-weight: bold; -fx-text-fill: white; " +
                "-fx-font-size: 14px;");
        titleBox.getChildren().add(titleLabel);

        // 消息内容
        Label msgLabel = new Label(message);
        msgLabel.setStyle("-fx-text-fill: white; -fx-font-size: 13px;");
        // Wrapping breaks long messages across lines within the card width; text below the card
        // height is cut off by the clip.
        msgLabel.setWrapText(true);
        msgLabel.setPadding(new Insets(0, 12, 12, 12));
        msgLabel.setAlignment(Pos.TOP_LEFT);

        content.getChildren().addAll(titleBox, msgLabel);

        // 设置圆角和阴影效果
        Rectangle clip = new Rectangle(width, height);
        clip.setArcWidth(20);
        clip.setArcHeight(20);
        content.setClip(clip);
        content.setEffect(new DropShadow(10, Color.GRAY));

        popup.getContent().add(content);

        // 计算放置位置（右下角）
        double x = Screen.getPrimary().getVisualBounds().getMaxX() - width - 10;
        // Both offsets leave a 10-pixel margin. On a 1920x1040 visual area with the default
        // 350x120 card, x = 1560 and y = 1040 - 120 - 10 = 910.
        double y = Screen.getPrimary().getVisualBounds().getMaxY() - height - 10;

        // 显示通知
        popup.show(owner, x, y);

        // 淡入，5秒后淡出并隐藏通知
        FadeTransition fadeIn = new FadeTransition(Duration.millis(300), content);
        fadeIn.setFromValue(0);
        fadeIn.setToValue(1);
        fadeIn.play();

        FadeTransition fadeOut = new FadeTransition(Duration.millis(300), content);
        fadeOut.setDelay(Duration.seconds(5));
        fadeOut.setFromValue(1);
        fadeOut.setToValue(0);
        // The popup is hidden only after the card is fully transparent.
        fadeOut.setOnFinished(e -> popup.hide());
        fadeOut.play();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
